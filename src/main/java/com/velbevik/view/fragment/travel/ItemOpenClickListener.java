/*
 * Forwards a click to the flight detail fragment's openDepartureCovidInfo with the name and
 * context captured at construction. The clicked view is ignored, so a given listener always opens
 * the same entry.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.view.View;

final class ItemOpenClickListener implements View.OnClickListener {
    private final String name;
    private final Context context;
    private final FlightDetailFragment host;

    public ItemOpenClickListener(FlightDetailFragment aHost, String aName, Context aContext) {
        super();
        this.host = aHost;
        this.name = aName;
        this.context = aContext;
    }

    @Override
    public void onClick(View v) {
        this.host.openDepartureCovidInfo(this.name, this.context);
    }

}
