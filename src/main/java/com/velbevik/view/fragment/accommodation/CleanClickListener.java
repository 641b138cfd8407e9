/*
 * Resets the accommodation form when the place field's clear button is pressed: it wipes both
 * place tags and the five detail fields, then has the fragment recompute which parts stay visible.
 */
package com.velbevik.view.fragment.accommodation;

import android.view.View;

import com.runawaytrips.guides.alicante.R;

final class CleanClickListener implements View.OnClickListener {

    private final SearchAccommodationFragment fragment;

    public CleanClickListener(SearchAccommodationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        // With the coordinate tag null, refreshAdditionalInfo hides the details group whatever the
        // field text says.
        fragment.depCityField.setTag(null);
        fragment.depCityField.setTag(R.string.place_city, null);
        //Reset adresse field
        fragment.addressField.setText("");
        //Reset phone field
        fragment.phoneField.setText("");
        //Reset reservation field
        fragment.bookingField.setText("");
        //Reset room type field
        fragment.roomTypeField.setText("");
        //Reset comment field
        fragment.commentField.setText("");
        fragment.refreshAdditionalInfo();
    }
}
