/*
 * Clears the flight number from its clean button, then recomputes which rows and search state
 * apply and hides the number keyboard.
 */
package com.velbevik.view.fragment.flight;

import android.view.View;

final class FlightNumberCleanClickListener implements View.OnClickListener {
    private final FlightSearchFragment fragment;

    public FlightNumberCleanClickListener(FlightSearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(final View v) {
        fragment.flightNumberEditText.setText("");
        fragment.updateDateGroupVisibility();
        fragment.hideFlightNumberKeyboard();
    }

}
