/*
 * Click handler that keeps one JSON option and, on any tap, asks the fragment to show the
 * amenities detail for that option; the tapped view is ignored.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import org.json.JSONObject;

final class OptionClickListener implements View.OnClickListener {

    private final FlightDetailsBaseFragment fragment;
    private final JSONObject option;

    public OptionClickListener(FlightDetailsBaseFragment fragment, JSONObject option) {
        this.fragment = fragment;
        this.option = option;
    }

    @Override
    public final void onClick(View v) {
        fragment.showAmenitiesDetail(option);
    }
}
