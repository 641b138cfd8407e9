/*
 * Click handler that keeps a URL and a JSON option and, on any tap, passes both unchanged to the
 * fragment's ride request method; neither value is checked or changed here.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import org.json.JSONObject;

final class UrlClickListener implements View.OnClickListener {

    private final FlightDetailsBaseFragment fragment;
    private final String url;
    private final JSONObject option;

    public UrlClickListener(FlightDetailsBaseFragment fragment, String url, JSONObject option) {
        this.fragment = fragment;
        this.url = url;
        this.option = option;
    }

    @Override
    public final void onClick(View v) {
        fragment.requestUberRide(url, option);
    }
}
