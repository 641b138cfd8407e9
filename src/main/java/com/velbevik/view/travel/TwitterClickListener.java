/*
 * Keeps the agency screen and its group, so a tap on the bound view passes both to
 * GuideYourAgencyActivity.openTwitter, which opens the page.
 */
package com.velbevik.view.travel;

import android.view.View;

import com.velbevik.guide.GroupInfo;

/**
 * Opens the agency's Twitter page.
 */
final class TwitterClickListener implements View.OnClickListener {
    private final GuideYourAgencyActivity activity;
    private final GroupInfo group;

    TwitterClickListener(GuideYourAgencyActivity activity, GroupInfo group) {
        this.activity = activity;
        this.group = group;
    }

    @Override
    public final void onClick(View view) {
        GuideYourAgencyActivity.openTwitter(activity, group);
    }
}
