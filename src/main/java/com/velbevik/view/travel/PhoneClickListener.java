/*
 * Keeps the agency screen and its group, so a tap on the bound view passes both to
 * GuideYourAgencyActivity.callPhone, which places the call.
 */
package com.velbevik.view.travel;

import android.view.View;

import com.velbevik.guide.GroupInfo;

/**
 * Calls the agency's phone number.
 */
final class PhoneClickListener implements View.OnClickListener {
    private final GuideYourAgencyActivity activity;
    private final GroupInfo group;

    PhoneClickListener(GuideYourAgencyActivity activity, GroupInfo group) {
        this.activity = activity;
        this.group = group;
    }

    @Override
    public final void onClick(View view) {
        GuideYourAgencyActivity.callPhone(activity, group);
    }
}
