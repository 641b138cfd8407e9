/*
 * Opens the place autocomplete dialog for the venue field, seeded with its current text and hint,
 * under request code 4937, which onPlaceSelected and isPlaceSelectable check.
 */
package com.velbevik.view.fragment.travel.additem;

import android.view.View;

import com.velbevik.autocomplete.AutoCompletePlaceDialog;

final class VenueClickListener implements View.OnClickListener {

    private final AddTravelItemFragment fragment;

    public VenueClickListener(AddTravelItemFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        AutoCompletePlaceDialog.show(4937, fragment.venueField.getText().toString(), fragment.venueField.getHint(), fragment.getChildFragmentManager());
    }
}
