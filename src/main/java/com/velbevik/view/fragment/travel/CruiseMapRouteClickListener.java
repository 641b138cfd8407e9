/*
 * Forwards a click on the cruise dialog's map route button to CruiseTransportDialog.openRoute,
 * which starts location request 305.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

/**
 * Holds the dialog it was built for and ignores the clicked view.
 */
final class CruiseMapRouteClickListener implements View.OnClickListener {
    private final CruiseTransportDialog dialog;

    public CruiseMapRouteClickListener(CruiseTransportDialog aDialog) {
        super();
        this.dialog = aDialog;
    }

    @Override
    public void onClick(View v) {
        dialog.openRoute();
    }

}
