/*
 * Dismisses the FlightDialog it was built with whenever the clicked view fires.
 */
package com.velbevik.view.fragment.flight;

import android.view.View;

final class DismissClickListener implements View.OnClickListener {
    private final FlightDialog dialog;

    public DismissClickListener(FlightDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
