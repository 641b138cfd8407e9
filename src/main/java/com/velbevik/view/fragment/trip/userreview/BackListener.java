/*
 * Forwards a tap on the review list's back button to UserReviewListFragment.onBackClicked with the
 * fragment this listener was built for.
 */
package com.velbevik.view.fragment.trip.userreview;

import android.view.View;

/**
 * Back button of the review list.
 */
final class BackListener implements View.OnClickListener {
    private final UserReviewListFragment fragment;

    BackListener(UserReviewListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        UserReviewListFragment.onBackClicked(fragment);
    }
}
