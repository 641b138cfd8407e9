/*
 * Forwards the Google map's ready callback to MarkerMapFragment.onMapReady, passing the fragment
 * given at construction together with the ready GoogleMap instance.
 */
package com.velbevik.view.fragment.map.googlemap;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

final class MarkerMapReadyListener implements OnMapReadyCallback {
    
    private final MarkerMapFragment markerMapFragment;
    
    public MarkerMapReadyListener( MarkerMapFragment outerInstance)
    {
        this.markerMapFragment = outerInstance;
    }
    
    @Override
    public final void onMapReady(GoogleMap googleMap)
    {
    	MarkerMapFragment.onMapReady(markerMapFragment, googleMap);
    }
}
