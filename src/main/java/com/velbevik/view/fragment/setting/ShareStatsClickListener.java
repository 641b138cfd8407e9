package com.velbevik.view.fragment.setting;

import android.view.View;

/**
 * Share button of the user stats: shares the profile, or asks to log in first.
 */
final class ShareStatsClickListener implements View.OnClickListener {
    private final UserStatsFragment fragment;

    ShareStatsClickListener(UserStatsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        UserStatsFragment.onShareClicked(fragment);
    }
}
