/*
 * Sends the booking URL of the row's PoiVisitViewHolder to TripCallbacks.onLinkClicked.
 */
package com.velbevik.view.fragment.trip.holder;

import android.view.View;

import com.velbevik.view.fragment.trip.TripCallbacks;

/** Opens the booking link of an optional visit. */
final class BookClickListener implements View.OnClickListener {
    private final PoiVisitViewHolder holder;
    private final TripCallbacks callbacks;

    BookClickListener(PoiVisitViewHolder holder, TripCallbacks callbacks) {
        this.holder = holder;
        this.callbacks = callbacks;
    }

    @Override
    public void onClick(View view) {
        if (callbacks != null) {
            // bookingUrl is read at tap time, so a holder rebound to another visit sends that
            // visit's URL; without callbacks the tap does nothing.
            callbacks.onLinkClicked(holder.bookingUrl);
        }
    }
}
