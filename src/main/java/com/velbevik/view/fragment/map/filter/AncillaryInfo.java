package com.velbevik.view.fragment.map.filter;

import android.view.View;

/**
 * Tap on the routing screen's bubble: opens the selected place, or hides the callout.
 */
final class AncillaryInfo implements View.OnClickListener {

    private final RoutingFragment fragment;

    AncillaryInfo(RoutingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        RoutingFragment.openSelectedPoi(fragment);
    }
}
