/*
 * Opens the place autocomplete dialog with request code 4392 in the dialog's child fragment
 * manager. It is prefilled with the name field's text and hint, and AddPoiDialog.onPlaceSelected
 * handles the chosen place.
 */
package com.velbevik.view.fragment.base;

import android.view.View;

import com.velbevik.autocomplete.AutoCompletePlaceDialog;

final class NameClickListener implements View.OnClickListener {
    private final AddPoiDialog owner;

    public NameClickListener(AddPoiDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        AutoCompletePlaceDialog.show(
                4392,
                owner.nameField.getText().toString(),
                owner.nameField.getHint(),
                owner.getChildFragmentManager());
    }
}
