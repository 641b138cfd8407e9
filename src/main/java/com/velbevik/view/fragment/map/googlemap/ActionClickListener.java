/*
 * Forwards a view click to MarkerMapFragment.onActionClick, passing the fragment and the GeoPoint
 * given at construction, so each listener instance stays tied to one point.
 */
package com.velbevik.view.fragment.map.googlemap;

import android.view.View;

import com.velbevik.guide.GeoPoint;

final class ActionClickListener implements View.OnClickListener {
    
    private final MarkerMapFragment markerMapFragment;
    private final GeoPoint poi;
    
    public ActionClickListener(MarkerMapFragment outerInstance,final GeoPoint poi) {
        this.markerMapFragment=outerInstance;
        this.poi = poi;
    }
    
    @Override
    public final void onClick(View view) {
        MarkerMapFragment.onActionClick(markerMapFragment, poi);
    }
    
}
