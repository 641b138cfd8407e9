package com.velbevik.view.fragment.trip.userreview;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Swipe-to-refresh of the review list: asks for a review sync.
 */
final class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    private final UserReviewListFragment fragment;

    RefreshListener(UserReviewListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRefresh() {
        UserReviewListFragment.onRefresh(fragment);
    }
}
