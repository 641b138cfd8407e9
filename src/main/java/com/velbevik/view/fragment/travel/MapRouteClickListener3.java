package com.velbevik.view.fragment.travel;

import android.view.View;

/**
 * Forwards a click to openRoute on the dialog it was built with.
 */
final class MapRouteClickListener3 implements View.OnClickListener {
    private final CruiseTransportDialog dialog;

    public MapRouteClickListener3(CruiseTransportDialog aDialog) {
        super();
        this.dialog = aDialog;
    }

    @Override
    public void onClick(View v) {
        dialog.openRoute();
    }

}
