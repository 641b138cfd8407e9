/*
 * Draws the single balloon kept in a and handles taps on it in two steps: a(MotionEvent, MapView)
 * records the balloon when a lifted finger lands inside its screen bounds, and a(MapView) then
 * hands that recorded tap to the balloon's c().
 */
package com.velbevik.osm.views.overlay;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.velbevik.osm.bounds.RegionBounds;

import org.mapsforge.android.maps.MapView;

/**
 * The layer of the balloon shown over the selected place; a holds the balloon, null when none is
 * shown. A tap on the balloon goes to its c().
 */
public class BalloonOverlay implements org.mapsforge.android.maps.c.d_2 {

    private static final int OVERLAY_ID = 20;

    public BalloonItem a;
    private BalloonItem tapped;

    @Override
    public void a(RegionBounds bounds, byte zoomLevel, Canvas canvas) {
        // The field is read once so the null check and the draw use the same balloon.
        final BalloonItem balloon = a;
        if (balloon == null) {
            return;
        }
        // The pixel position of the shown region's top-left corner at this zoom, which OverlayItem
        // subtracts from the balloon's point.
        balloon.a(zoomLevel, canvas, new org.mapsforge.a.a.c_2(org.mapsforge.a.b.b_2.g(bounds.minLongitude, zoomLevel),
                org.mapsforge.a.b.b_2.a(bounds.maxLatitude, zoomLevel)));
    }

    @Override
    public void a() {
        tapped = null;
    }

    /**
     * True when a finished tap lies on the balloon.
     */
    @Override
    public boolean a(MotionEvent event, MapView mapView) {
        // Cleared on every event so a hit from an earlier tap is not handed on later.
        tapped = null;
        final BalloonItem balloon = a;
        // Only the lifting of the finger counts; other actions report no hit.
        if (balloon == null || event.getAction() != MotionEvent.ACTION_UP) {
            return false;
        }
        final byte zoomLevel = mapView.getMapViewPosition().b();
        final RegionBounds shown = mapView.getMapViewPosition().a();
        // Null when the balloon has no point or drawable, which counts as a miss.
        final Rect balloonBounds = balloon.getScreenBounds(zoomLevel,
                new org.mapsforge.a.a.c_2(org.mapsforge.a.b.b_2.g(shown.minLongitude, zoomLevel),
                        org.mapsforge.a.b.b_2.a(shown.maxLatitude, zoomLevel)));
        if (balloonBounds != null && balloonBounds.contains((int) event.getX(), (int) event.getY())) {
            tapped = balloon;
        }
        return tapped != null;
    }

    @Override
    public boolean a(MapView mapView) {
        final BalloonItem balloon = tapped;
        // Cleared before c() runs, so one tap reaches the balloon at most once.
        tapped = null;
        return balloon != null && balloon.c();
    }

    @Override
    public int b() {
        // ItemizedOverlay returns its overlay id here, while this layer returns the largest int.
        return Integer.MAX_VALUE;
    }

    @Override
    public int c() {
        return OVERLAY_ID;
    }
}
