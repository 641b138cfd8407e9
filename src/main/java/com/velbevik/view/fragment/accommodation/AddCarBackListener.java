/*
 * Click handler for AddCarDialog's back button that dismisses the dialog it was given at
 * construction.
 */
package com.velbevik.view.fragment.accommodation;

import android.view.View;

final class AddCarBackListener implements View.OnClickListener
{
    private final AddCarDialog dialog;

    public AddCarBackListener(AddCarDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view)
    {
        dialog.dismiss();
    }
}
