/*
 * Keeps the agency screen and its group, so a tap on the bound view hands both to
 * GuideYourAgencyActivity.sendMail, which does the work.
 */
package com.velbevik.view.travel;

import android.view.View;

import com.velbevik.guide.GroupInfo;

/**
 * Writes an email to the agency.
 */
final class MailClickListener implements View.OnClickListener {
    private final GuideYourAgencyActivity activity;
    private final GroupInfo group;

    MailClickListener(GuideYourAgencyActivity activity, GroupInfo group) {
        this.activity = activity;
        this.group = group;
    }

    @Override
    public final void onClick(View view) {
        GuideYourAgencyActivity.sendMail(activity, group);
    }
}
