/*
 * Keeps the agency screen and its group, so a tap on the bound view passes both to
 * GuideYourAgencyActivity.openWebsite, which opens the site.
 */
package com.velbevik.view.travel;

import android.view.View;

import com.velbevik.guide.GroupInfo;

/**
 * Opens the agency's website.
 */
final class WebsiteClickListener implements View.OnClickListener {
    private final GuideYourAgencyActivity activity;
    private final GroupInfo group;

    WebsiteClickListener(GuideYourAgencyActivity activity, GroupInfo group) {
        this.activity = activity;
        this.group = group;
    }

    @Override
    public final void onClick(View view) {
        GuideYourAgencyActivity.openWebsite(activity, group);
    }
}
