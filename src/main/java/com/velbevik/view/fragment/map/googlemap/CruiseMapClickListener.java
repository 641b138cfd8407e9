/*
 * Forwards taps on empty parts of the cruise map to the fragment's resetBalloonPadding.
 * CruiseMapReadyListener registers it when the map becomes ready.
 */
package com.velbevik.view.fragment.map.googlemap;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

final class CruiseMapClickListener implements GoogleMap.OnMapClickListener
{
    private final GoogleCruiseMapFragment cruiseFragment;

    public CruiseMapClickListener(final GoogleCruiseMapFragment cruiseFragment) {
        this.cruiseFragment = cruiseFragment;
    }

    @Override
    public final void onMapClick(final LatLng latLng) {
        this.cruiseFragment.resetBalloonPadding();
    }
}
