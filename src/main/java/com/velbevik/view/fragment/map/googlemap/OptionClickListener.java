/*
 * Forwards a view click to MarkerMapFragment.onOptionClick with the fragment and the GeoPoint
 * given at construction, so each listener instance stays tied to one point.
 */
package com.velbevik.view.fragment.map.googlemap;

import android.view.View;

import com.velbevik.guide.GeoPoint;

final class OptionClickListener implements View.OnClickListener {
    
    private final MarkerMapFragment markerMapFragment;
    
    private final GeoPoint poi;
    
    public OptionClickListener(MarkerMapFragment outerInstance,final GeoPoint poi) {
        this.markerMapFragment=outerInstance;
        this.poi = poi;
    }
    
    
    @Override
    public final void onClick(View view) {
        MarkerMapFragment.onOptionClick(markerMapFragment,poi);
    }
    
}
