package com.velbevik.view.trip.dialog;

import android.view.MotionEvent;
import android.view.View;

/**
 * Second toggle of the reorder dialog: the trip is reordered from the user's location, which is requested first.
 */
final class LocationStartListener implements View.OnTouchListener {
    private final ReorderTripDialog owner;

    LocationStartListener(ReorderTripDialog owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        return ReorderTripDialog.selectLocationStart(owner);
    }
}
