/*
 * Passes its stored JSON object to the flight detail fragment's editFlight on click. The object is
 * captured when the listener is built, not read from the view.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import org.json.JSONObject;

final class PlaceDetailClickListener implements View.OnClickListener {
    private final JSONObject place;
    private final FlightDetailFragment host;

    public PlaceDetailClickListener(FlightDetailFragment aHost, JSONObject place) {
        this.host = aHost;
        this.place = place;
    }

    @Override
    public void onClick(View v) {
        this.host.editFlight(this.place);
    }

}
