package com.velbevik.view.fragment.map;

import android.view.View;

/**
 * The ship routing map's cancel button: clears the route and hides the button.
 */
final class CancelClickListener implements View.OnClickListener {

    private final MapShipRoutingFragment fragment;
    private final View button;

    CancelClickListener(MapShipRoutingFragment fragment, View button) {
        this.fragment = fragment;
        this.button = button;
    }

    @Override
    public void onClick(View view) {
        MapShipRoutingFragment.cancelRouting(fragment, button);
    }
}
