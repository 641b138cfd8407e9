package com.velbevik.view.travel;

import android.view.View;

/**
 * Shows the About article from the agency screen's info button.
 */
final class InfoClickListener implements View.OnClickListener {
    private final GuideYourAgencyActivity activity;

    InfoClickListener(GuideYourAgencyActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        GuideYourAgencyActivity.showAbout(activity);
    }
}
