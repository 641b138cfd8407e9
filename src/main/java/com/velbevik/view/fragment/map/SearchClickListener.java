package com.velbevik.view.fragment.map;

import android.view.View;

/**
 * The ship routing map's search button: opens the search over the map.
 */
final class SearchClickListener implements View.OnClickListener {

    private final MapShipRoutingFragment fragment;

    SearchClickListener(MapShipRoutingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        MapShipRoutingFragment.openSearch(fragment);
    }
}
