/*
 * Click handler, set on the back button of AddAccommodationDialog, that dismisses the dialog it
 * was given at construction.
 */
package com.velbevik.view.fragment.accommodation;

import android.view.View;

final class AddAccommodationBackListener implements View.OnClickListener
{
    private final AddAccommodationDialog dialog;

    public AddAccommodationBackListener(AddAccommodationDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view)
    {
        dialog.dismiss();
    }
}
