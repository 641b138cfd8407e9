/*
 * Stand-in for the customised mapsforge 0.3-style map library the app was built with (its names were
 * shortened by the shrinker); that fork is not served. Only the members the app calls.
 * org.mapsforge.android.maps.b_2: the centre and zoom level a map view shows.
 */
package org.mapsforge.android.maps;

import com.velbevik.osm.bounds.RegionBounds;

import org.mapsforge.a.a.a_2;

public class b_2 {

    private final MapView mapView;
    private double latitude;
    private double longitude;
    private byte zoomLevel = 2;
    private boolean moved;

    b_2(MapView mapView) {
        this.mapView = mapView;
    }

    /** The area the view shows. */
    public synchronized RegionBounds a() {
        byte zoomLevel = b();
        double x = org.mapsforge.a.b.b_2.g(longitude, zoomLevel);
        double y = org.mapsforge.a.b.b_2.a(latitude, zoomLevel);
        double halfWidth = mapView.getWidth() / 2.0;
        double halfHeight = mapView.getHeight() / 2.0;
        return new RegionBounds(org.mapsforge.a.b.b_2.pixelYToLatitude(y + halfHeight, zoomLevel),
                org.mapsforge.a.b.b_2.pixelYToLatitude(y - halfHeight, zoomLevel),
                org.mapsforge.a.b.b_2.pixelXToLongitude(x - halfWidth, zoomLevel),
                org.mapsforge.a.b.b_2.pixelXToLongitude(x + halfWidth, zoomLevel));
    }

    /** The zoom level. */
    public synchronized byte b() {
        d_2 limits = mapView.getMapZoomControls();
        return (byte) Math.max(limits.g, Math.min(limits.f, zoomLevel));
    }

    /** Sets the zoom level, kept within the view's zoom limits. */
    public void a(byte zoomLevel) {
        d_2 limits = mapView.getMapZoomControls();
        synchronized (this) {
            this.zoomLevel = (byte) Math.max(limits.g, Math.min(limits.f, zoomLevel));
        }
        mapView.m();
        mapView.postInvalidate();
    }

    /** Centres the view on a point. */
    public void a(a_2 center) {
        b(center.getLatitude(), center.getLongitude());
    }

    /** Centres the view on a point; the stand-in does not animate, so this is {@link #a(a_2)}. */
    public void b(a_2 center) {
        a(center);
    }

    /** Keeps the shown position within the view's limits; a view not yet moved opens on their middle. */
    void c() {
        double[] limits = mapView.getLimits();
        if (!moved && limits != null) {
            b((limits[0] + limits[1]) / 2, (limits[2] + limits[3]) / 2);
            moved = false;
            return;
        }
        b(latitude, longitude);
    }

    /** Centres the view on a position, kept within the view's limits when it has any. */
    public void b(double latitude, double longitude) {
        double[] limits = mapView.getLimits();
        if (limits != null) {
            latitude = Math.max(limits[0], Math.min(limits[1], latitude));
            longitude = Math.max(limits[2], Math.min(limits[3], longitude));
        }
        synchronized (this) {
            moved = true;
            this.latitude = latitude;
            this.longitude = longitude;
        }
        mapView.m();
        mapView.postInvalidate();
    }
}
