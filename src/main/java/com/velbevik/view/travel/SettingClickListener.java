package com.velbevik.view.travel;

import android.view.View;

/**
 * Opens the settings dialog from the load screen's settings button.
 */
final class SettingClickListener implements View.OnClickListener {
    private final GuideLoadVoyageActivity activity;

    SettingClickListener(GuideLoadVoyageActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        GuideLoadVoyageActivity.openSettings(activity);
    }
}
