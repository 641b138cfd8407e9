/*
 * Stand-in for the customised mapsforge 0.3-style map library the app was built with (its names were
 * shortened by the shrinker); that fork is not served. Only the members the app calls.
 * org.mapsforge.android.maps.c.b_2: an overlay that draws a list of items.
 */
package org.mapsforge.android.maps.c;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.velbevik.osm.bounds.RegionBounds;

import org.mapsforge.a.a.c_2;
import org.mapsforge.android.maps.MapView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class b_2 implements d_2 {

    /** The items, drawn in order. */
    public final List<g> a = Collections.synchronizedList(new ArrayList<>());

    /** Removes all items. */
    public void d() {
        a.clear();
    }

    @Override
    public void a(RegionBounds bounds, byte zoomLevel, Canvas canvas) {
        c_2 topLeft = new c_2(org.mapsforge.a.b.b_2.g(bounds.minLongitude, zoomLevel),
                org.mapsforge.a.b.b_2.a(bounds.maxLatitude, zoomLevel));
        synchronized (a) {
            for (g item : a) {
                item.a(zoomLevel, canvas, topLeft);
            }
        }
    }

    @Override
    public void a() {
    }

    @Override
    public boolean a(MotionEvent event, MapView mapView) {
        return false;
    }

    @Override
    public boolean a(MapView mapView) {
        return false;
    }

    @Override
    public int b() {
        return 0;
    }

    @Override
    public int c() {
        return 0;
    }
}
