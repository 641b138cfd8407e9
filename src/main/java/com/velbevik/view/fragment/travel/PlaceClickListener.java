/*
 * Binds a place JSON, a title and a context to a button, so a click passes them to the flight
 * detail fragment's openBaggagePolicy.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.view.View;

import org.json.JSONObject;

/**
 * All three values are fixed when the listener is built, and the clicked view plays no part in the
 * call.
 */
final class PlaceClickListener implements View.OnClickListener {
    private final JSONObject place;
    private final String title;
    private final Context context;
    private final FlightDetailFragment host;

    public PlaceClickListener(FlightDetailFragment aHost, JSONObject place, String title, Context context) {
        super();
        this.host = aHost;
        this.place = place;
        this.title = title;
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        this.host.openBaggagePolicy(this.place, this.title, this.context);
    }

}
