/*
 * Keeps the activity given at construction and passes it, along with the clicked view, into a
 * static handler, so this listener itself holds no logic beyond that forwarding.
 */
package com.velbevik.view.travel;

import android.view.View;

import com.velbevik.view.component.FabMenu;

/**
 * Forwards the voyage screen's fab menu clicks to GuideLoadVoyageActivity.onFabActionClicked.
 */
final class FabActionListener implements FabMenu.ActionListener {
    private final GuideLoadVoyageActivity activity;

    FabActionListener(GuideLoadVoyageActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onActionClick(View view) {
        GuideLoadVoyageActivity.onFabActionClicked(activity, view);
    }
}
