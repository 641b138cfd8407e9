/*
 * Click listener for a visit row that hands its row holder and the callbacks to
 * VisitRowViewHolder.onRowClicked when the row is tapped.
 */
package com.velbevik.view.fragment.trip.visitswitch.holder;

import android.view.View;

import com.velbevik.view.fragment.trip.visitswitch.VisitCallbacks;

/**
 * Tap on a visit row.
 */
final class VisitClickListener implements View.OnClickListener {
    private final VisitRowViewHolder holder;
    private final VisitCallbacks callbacks;

    VisitClickListener(VisitRowViewHolder holder, VisitCallbacks callbacks) {
        this.holder = holder;
        this.callbacks = callbacks;
    }

    @Override
    public void onClick(View v) {
        // Without callbacks the tap does nothing.
        if (callbacks != null) {
            VisitRowViewHolder.onRowClicked(holder, callbacks);
        }
    }
}
