package com.velbevik.view.fragment.browser;

import android.view.View;

/**
 * The check-in list's header ("Done"): its waiting message closes.
 */
final class CheckInHeaderListener implements View.OnClickListener {
    private final CheckInListFragment fragment;

    CheckInHeaderListener(CheckInListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.closeScreen();
    }
}
