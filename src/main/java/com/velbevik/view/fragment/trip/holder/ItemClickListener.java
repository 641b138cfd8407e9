/*
 * Hands the tapped row's PoiVisitViewHolder and the trip callbacks to PoiVisitViewHolder.choosePoi
 * on each click; the holder is read at tap time, so a rebound row acts on its current visit.
 */
package com.velbevik.view.fragment.trip.holder;

import android.view.View;

import com.velbevik.view.fragment.trip.TripCallbacks;

/** Opens the visit a PoiVisitViewHolder row shows. */
final class ItemClickListener implements View.OnClickListener {
    private final PoiVisitViewHolder holder;
    private final TripCallbacks callbacks;

    ItemClickListener(PoiVisitViewHolder holder, TripCallbacks callbacks) {
        this.holder = holder;
        this.callbacks = callbacks;
    }

    @Override
    public void onClick(View view) {
        PoiVisitViewHolder.choosePoi(holder, callbacks);
    }
}
