/*
 * Set on the cruise dialog's Lyft button once the ancillary checks pass. A click calls that
 * dialog's requestLocation.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

final class LyftClickListener implements View.OnClickListener {
    private final CruiseTransportDialog dialog;

    public LyftClickListener(CruiseTransportDialog aDialog) {
        this.dialog = aDialog;
    }

    @Override
    public void onClick(View v) {
        this.dialog.requestLocation();
    }

}
