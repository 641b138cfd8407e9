/*
 * Captures the ancillary item and the flight identifiers when the view is bound. On a click it
 * forwards all six, in constructor order, to FlightDetailsBaseFragment.openBaggageProtection.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import com.velbevik.dao.model.AncillaryItem;

/**
 * Opens the baggage protection offer of the flight's airport.
 */
final class BaggageClickListener implements View.OnClickListener {

    private final FlightDetailsBaseFragment fragment;
    private final AncillaryItem item;
    private final String airportIata;
    private final String fgNumber;
    private final String isoFormatedFgTime;
    private final String fgnum;
    private final String isoDep;

    /**
     * fgNumber and fgnum, and also isoFormatedFgTime and isoDep, are passed separately, and the
     * string order must match openBaggageProtection's parameters.
     */
    public BaggageClickListener(FlightDetailsBaseFragment fragment, AncillaryItem item, String airportIata, String fgNumber,
                                String isoFormatedFgTime, String fgnum, String isoDep) {
        this.fragment = fragment;
        this.item = item;
        this.airportIata = airportIata;
        this.fgNumber = fgNumber;
        this.isoFormatedFgTime = isoFormatedFgTime;
        this.fgnum = fgnum;
        this.isoDep = isoDep;
    }

    @Override
    public final void onClick(View v) {
        fragment.openBaggageProtection(item, airportIata, fgNumber, isoFormatedFgTime, fgnum, isoDep);
    }
}
