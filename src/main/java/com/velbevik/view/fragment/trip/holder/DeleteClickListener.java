package com.velbevik.view.fragment.trip.holder;

import android.view.View;

import com.velbevik.view.fragment.trip.TripCallbacks;

/** Removes the visit a PoiVisitViewHolder row shows (edit mode): its place's key and its period, as removeVisit reads them. */
final class DeleteClickListener implements View.OnClickListener {
    private final PoiVisitViewHolder holder;
    private final TripCallbacks callbacks;

    DeleteClickListener(PoiVisitViewHolder holder, TripCallbacks callbacks) {
        this.holder = holder;
        this.callbacks = callbacks;
    }

    @Override
    public void onClick(View view) {
        if (callbacks != null) {
            callbacks.onVisitRemoved(holder.visitId, holder.periodType);
        }
    }
}
