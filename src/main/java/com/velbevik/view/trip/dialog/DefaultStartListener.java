package com.velbevik.view.trip.dialog;

import android.view.MotionEvent;
import android.view.View;

/**
 * First toggle of the reorder dialog: the trip is reordered from the default starting point.
 */
final class DefaultStartListener implements View.OnTouchListener {
    private final ReorderTripDialog owner;

    DefaultStartListener(ReorderTripDialog owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        return ReorderTripDialog.selectDefaultStart(owner);
    }
}
