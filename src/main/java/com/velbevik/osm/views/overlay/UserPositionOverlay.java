package com.velbevik.osm.views.overlay;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.MotionEvent;

import com.velbevik.osm.bounds.RegionBounds;

import org.mapsforge.android.maps.MapView;

/**
 * A layer with one marker, such as the user's position while following a route. The marker is
 * drawn once it has a position.
 */
public class UserPositionOverlay implements org.mapsforge.android.maps.c.d_2 {

    protected final MapView mapView;
    protected final org.mapsforge.android.maps.c.c_2 marker;
    private final int overlayId;

    public UserPositionOverlay(MapView mapView, Drawable drawable, int overlayId) {
        this.mapView = mapView;
        this.marker = new org.mapsforge.android.maps.c.c_2(drawable);
        this.overlayId = overlayId;
    }

    @Override
    public synchronized void a(RegionBounds bounds, byte zoomLevel, Canvas canvas) {
        if (marker.a() == null || marker.b() == null) {
            return;
        }
        marker.a(zoomLevel, canvas, new org.mapsforge.a.a.c_2(org.mapsforge.a.b.b_2.g(bounds.minLongitude, zoomLevel),
                org.mapsforge.a.b.b_2.a(bounds.maxLatitude, zoomLevel)));
    }

    /**
     * Hides the marker until the next position.
     */
    @Override
    public void a() {
        synchronized (this) {
            marker.a((org.mapsforge.a.a.a_2) null);
        }
    }

    /**
     * Moves the marker to the location and redraws.
     */
    public final void a(Location location) {
        updateLocation(location, marker.a(), false, false);
    }

    /**
     * Moves the marker, with a new drawable; keepCentered also redraws the map at once.
     */
    public void updateLocation(Location location, Drawable drawable, boolean animate, boolean keepCentered) {
        synchronized (this) {
            marker.a(toGeoPoint(location));
            marker.b(drawable);
        }
        mapView.getOverlayController().l();
    }

    protected final org.mapsforge.a.a.a_2 toGeoPoint(Location location) {
        return location == null ? null : new org.mapsforge.a.a.a_2(location.getLatitude(), location.getLongitude());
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
        return Integer.MAX_VALUE - 2;
    }

    @Override
    public int c() {
        return overlayId;
    }
}
