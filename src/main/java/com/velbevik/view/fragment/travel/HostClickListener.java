/*
 * Routes a button click to the flight detail fragment's openMapRoute, holding only that fragment
 * and ignoring the clicked view.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

final class HostClickListener implements View.OnClickListener {
    private final FlightDetailFragment host;

    public HostClickListener(FlightDetailFragment aHost) {
        super();
        this.host = aHost;
    }

    @Override
    public void onClick(View v) {
        this.host.openMapRoute();
    }

}
