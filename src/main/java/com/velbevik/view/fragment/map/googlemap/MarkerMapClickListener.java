/*
 * Listens for taps on the map and asks the fragment to reset its balloon padding on each tap.
 */
package com.velbevik.view.fragment.map.googlemap;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

final class MarkerMapClickListener implements GoogleMap.OnMapClickListener {
    private final MarkerMapFragment fragment;

    public MarkerMapClickListener(MarkerMapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onMapClick(LatLng position) {
        fragment.resetBalloonPadding();
    }
}
