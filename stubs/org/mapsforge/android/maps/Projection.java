/*
 * Stand-in for the customised mapsforge 0.3-style map library the app was built with (its names were
 * shortened by the shrinker); that fork is not served. Only the members the app calls.
 * Converts map positions to pixels of a map view.
 */
package org.mapsforge.android.maps;

import android.graphics.Point;

import org.mapsforge.a.a.a_2;

public class Projection {

    private final MapView mapView;

    Projection(MapView mapView) {
        this.mapView = mapView;
    }

    /** Where a point falls on the view, in pixels from its top-left corner. */
    public Point toPixels(a_2 geoPoint) {
        b_2 position = mapView.getMapViewPosition();
        byte zoom = position.b();
        com.velbevik.osm.bounds.RegionBounds shown = position.a();
        double x = org.mapsforge.a.b.b_2.g(geoPoint.getLongitude(), zoom) - org.mapsforge.a.b.b_2.g(shown.minLongitude, zoom);
        double y = org.mapsforge.a.b.b_2.a(geoPoint.getLatitude(), zoom) - org.mapsforge.a.b.b_2.a(shown.maxLatitude, zoom);
        return new Point((int) x, (int) y);
    }
}
