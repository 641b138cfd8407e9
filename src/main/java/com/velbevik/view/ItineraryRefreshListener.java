/*
 * Relays each swipe-to-refresh gesture to SuggestedItineraryActivity.refreshItineraries, using the
 * activity given at construction.
 */
package com.velbevik.view;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

final class ItineraryRefreshListener implements SwipeRefreshLayout.OnRefreshListener {

    private final SuggestedItineraryActivity activity;

    public ItineraryRefreshListener(SuggestedItineraryActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onRefresh() {
        SuggestedItineraryActivity.refreshItineraries(activity);
    }
}
