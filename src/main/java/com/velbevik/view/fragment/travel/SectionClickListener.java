/*
 * Carries an id, a place JSON, a title and a context captured at construction, and on click hands
 * all four to openFlightCheckIn. The host is typed as the base flight details fragment, so any
 * subclass of it can host this listener. The clicked view is ignored.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.view.View;

import org.json.JSONObject;

final class SectionClickListener implements View.OnClickListener {
    private final long id;
    private final JSONObject place;
    private final String title;
    private final Context context;
    private final FlightDetailsBaseFragment host;

    public SectionClickListener(FlightDetailsBaseFragment aHost, long anId, JSONObject place, String title, Context context) {
        this.host = aHost;
        this.id = anId;
        this.place = place;
        this.title = title;
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        this.host.openFlightCheckIn(this.id, this.place, this.title, this.context);
    }

}
