/*
 * Sends the activity row's location and location name to the voyage listener's onMapRoute when the
 * route button is tapped.
 */
package com.velbevik.view.travel.voyage;

import android.view.View;

import com.velbevik.tools.ViewUtils;

/**
 * The route button of an activity row: directions to the activity's place.
 */
final class ActivityMapClickListener implements View.OnClickListener {
    private final VoyageAdapter.ActivityHolder holder;
    private final VoyageAdapter.VoyageListener listener;

    ActivityMapClickListener(VoyageAdapter.ActivityHolder holder, VoyageAdapter.VoyageListener listener) {
        this.holder = holder;
        this.listener = listener;
    }

    @Override
    public final void onClick(View view) {
        ViewUtils.debounceClick(view);
        // Both values are read from the holder at tap time, so a recycled holder routes to the row
        // it is bound to now.
        listener.onMapRoute(holder.location, holder.locationName);
    }
}
