/*
 * Passes its stored JSON object to the flight detail fragment's shareFlight on click. The object
 * is captured at construction, not read from the view.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import org.json.JSONObject;

final class PlaceInfoClickListener implements View.OnClickListener {
    private final JSONObject place;
    private final FlightDetailFragment host;

    public PlaceInfoClickListener(FlightDetailFragment aHost, JSONObject place) {
        this.host = aHost;
        this.place = place;
    }

    @Override
    public void onClick(View v) {
        this.host.shareFlight(this.place);
    }

}
