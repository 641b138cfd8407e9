/*
 * Holds everything needed to open a flight's departure airport, fixed when the listener is built,
 * and on each click hands all ten values unchanged to FlightDetailFragment.openDepartureAirport.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import org.json.JSONObject;

/**
 * Opens the departure airport of a flight: its guide when one is complete, else a map.
 */
final class DepartureGuideClickListener implements View.OnClickListener {

    private final FlightDetailFragment fragment;
    private final JSONObject airport;
    private final JSONObject flight;
    private final String status;
    private final String gate;
    private final String estimatedTime;
    private final String time;
    private final boolean hasEstimatedGate;
    private final String terminal;
    private final int flightId;

    /**
     * The strings, flag and id are captured as they are now, but the two JSONObject references are
     * kept as is, so changes made to those objects later show up at click time.
     */
    public DepartureGuideClickListener(FlightDetailFragment fragment, JSONObject airport, JSONObject flight, String status, String gate,
                                  String estimatedTime, String time, boolean hasEstimatedGate, String terminal, int flightId) {
        this.fragment = fragment;
        this.airport = airport;
        this.flight = flight;
        this.status = status;
        this.gate = gate;
        this.estimatedTime = estimatedTime;
        this.time = time;
        this.hasEstimatedGate = hasEstimatedGate;
        this.terminal = terminal;
        this.flightId = flightId;
    }

    @Override
    public final void onClick(View v) {
        // Arguments must stay in openDepartureAirport's parameter order; several adjacent String
        // parameters mean a swap still compiles.
        fragment.openDepartureAirport(airport, flight, status, gate, estimatedTime, time, hasEstimatedGate, terminal, flightId);
    }
}
