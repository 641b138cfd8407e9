package com.velbevik.view.fragment.browser;

import android.view.View;

/**
 * The check-in list's footer: the check-ins on the map.
 */
final class CheckInFooterListener implements View.OnClickListener {
    private final CheckInListFragment fragment;

    CheckInFooterListener(CheckInListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.openMap();
    }
}
