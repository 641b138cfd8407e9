/*
 * When the Google map is ready, installs the tap listener and then runs setupMap and
 * onContentShown. This order means the first itinerary load is scheduled only after the map is set
 * up.
 */
package com.velbevik.view.fragment.map.googlemap;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

final class CruiseMapReadyListener implements OnMapReadyCallback
{
    private final GoogleCruiseMapFragment cruiseFragment;

    public CruiseMapReadyListener(final GoogleCruiseMapFragment cruiseFragment) {
        this.cruiseFragment = cruiseFragment;
    }

    @Override
    public final void onMapReady(final GoogleMap googleMap) {
        googleMap.setOnMapClickListener(new CruiseMapClickListener(this.cruiseFragment));
        this.cruiseFragment.setupMap();
        this.cruiseFragment.onContentShown();
    }
}
