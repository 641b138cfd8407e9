/*
 * Opens the place search dialog from the place field, seeded with the field's current text and
 * hint.
 */
package com.velbevik.view.fragment.accommodation;

import android.view.View;

import com.velbevik.autocomplete.AutoCompletePlaceDialog;

final class DepCityClickListener implements View.OnClickListener {

    private final SearchAccommodationFragment fragment;

    public DepCityClickListener(SearchAccommodationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        // Request code 1437 is the one onPlaceSelected matches; the dialog is hosted by the child
        // fragment manager.
        AutoCompletePlaceDialog.show(1437,
                fragment.depCityField.getText().toString(), fragment.depCityField.getHint(),
                fragment.getChildFragmentManager());
    }
}
