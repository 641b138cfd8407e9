/*
 * Click handler that stores an airport item with its code, title, address, phone and website, and
 * on any tap hands all six unchanged to the fragment's openAirportTransfer; the tapped view itself
 * is ignored.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import com.velbevik.dao.model.AncillaryItem;

final class AirportInfoClickListener implements View.OnClickListener {

    private final FlightDetailsBaseFragment fragment;
    private final AncillaryItem airport;
    private final String code;
    private final String title;
    private final String address;
    private final String phone;
    private final String website;

    /**
     * Nothing is checked or copied here, so null values reach openAirportTransfer exactly as
     * given.
     */
    public AirportInfoClickListener(FlightDetailsBaseFragment fragment, AncillaryItem airport, String code, String title, String address, String phone, String website) {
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
        fragment.openAirportTransfer(airport, code, title, address, phone, website);
    }
}
