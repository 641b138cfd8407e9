/*
 * Click handler that keeps an airport item with its code, title, address, phone and website and,
 * on any tap, passes all six to the fragment's openAirportLounge without looking at the tapped
 * view.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import com.velbevik.dao.model.AncillaryItem;

final class AirportWebsiteClickListener implements View.OnClickListener {

    private final FlightDetailsBaseFragment fragment;
    private final AncillaryItem airport;
    private final String code;
    private final String title;
    private final String address;
    private final String phone;
    private final String website;

    /**
     * Arguments are stored as given, with no null check, so openAirportLounge receives exactly
     * what the row supplied when the listener was built.
     */
    public AirportWebsiteClickListener(FlightDetailsBaseFragment fragment, AncillaryItem airport, String code, String title, String address, String phone, String website) {
        this.fragment = fragment;
        this.airport = airport;
        this.code = code;
        this.title = title;
        this.address = address;
        this.phone = phone;
        this.website = website;
    }

    @Override
    public final void onClick(View v) {
        fragment.openAirportLounge(airport, code, title, address, phone, website);
    }
}
