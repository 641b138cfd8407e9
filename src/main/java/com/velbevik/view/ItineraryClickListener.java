/*
 * Forwards every click on its view to the activity's onButtonClicked, keeping that activity for
 * the listener's lifetime.
 */
package com.velbevik.view;

import android.view.View;

final class ItineraryClickListener implements View.OnClickListener {

    private final SuggestedItineraryActivity activity;

    public ItineraryClickListener(SuggestedItineraryActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.onButtonClicked();
    }
}
