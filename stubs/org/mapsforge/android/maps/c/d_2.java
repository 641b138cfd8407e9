/*
 * Stand-in for the customised mapsforge 0.3-style map library the app was built with (its names were
 * shortened by the shrinker); that fork is not served. Only the members the app calls.
 * org.mapsforge.android.maps.c.d_2: an overlay drawn over the map and offered its taps.
 */
package org.mapsforge.android.maps.c;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.velbevik.osm.bounds.RegionBounds;

import org.mapsforge.android.maps.MapView;

public interface d_2 {

    /** Draws the overlay for the shown area at a zoom level. */
    void a(RegionBounds bounds, byte zoomLevel, Canvas canvas);

    /** Called when the overlay is reset or taken off the map. */
    void a();

    /** Whether a touch hits this overlay. */
    boolean a(MotionEvent event, MapView mapView);

    /** Handles a tap that hit this overlay; true when it was used. */
    boolean a(MapView mapView);

    /** Drawing order: higher is drawn later, over the others. */
    int b();

    /** The overlay's id. */
    int c();
}
