/*
 * Click handler that holds an airport item with its code, title and address, and on any tap passes
 * all four unchanged to the fragment's openParkingRental.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import com.velbevik.dao.model.AncillaryItem;

final class AirportCallClickListener implements View.OnClickListener {

    private final FlightDetailsBaseFragment fragment;
    private final AncillaryItem airport;
    private final String code;
    private final String title;
    private final String address;

    /**
     * Values are captured once and never change, so a tap reports the row's data as it was when
     * the listener was built.
     */
    public AirportCallClickListener(FlightDetailsBaseFragment fragment, AncillaryItem airport, String code, String title, String address) {

        this.fragment = fragment;
        this.airport = airport;
        this.code = code;
        this.title = title;
        this.address = address;
    }

    @Override
    public final void onClick(View v) {
        fragment.openParkingRental(airport, code, title, address);
    }
}
