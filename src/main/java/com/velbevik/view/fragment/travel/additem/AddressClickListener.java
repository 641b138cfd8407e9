/*
 * Opens the place autocomplete dialog for the address field, seeded with its current text and
 * hint, under request code 4937, which onPlaceSelected and isPlaceSelectable check.
 */
package com.velbevik.view.fragment.travel.additem;

import android.view.View;

import com.velbevik.autocomplete.AutoCompletePlaceDialog;

final class AddressClickListener implements View.OnClickListener {

    private final AddTravelItemFragment fragment;

    public AddressClickListener(AddTravelItemFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        AutoCompletePlaceDialog.show(4937, fragment.addressField.getText().toString(), fragment.addressField.getHint(), fragment.getChildFragmentManager());
    }
}
