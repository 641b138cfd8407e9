/*
 * Bound to the cruise dialog's Uber button with a key built from string resources and the
 * departure place JSON. A click calls openMap, which returns without launching when that key is
 * empty.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import org.json.JSONObject;

final class UberClickListener implements View.OnClickListener {
    private final CruiseTransportDialog dialog;
    private final String serviceName;
    private final JSONObject place;

    public UberClickListener(CruiseTransportDialog aDialog, String aServiceName, JSONObject aPlace) {
        this.dialog = aDialog;
        this.serviceName = aServiceName;
        this.place = aPlace;
    }

    @Override
    public void onClick(View v) {
        this.dialog.openMap(this.serviceName, this.place);
    }

}
