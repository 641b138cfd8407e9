/*
 * Stand-in for the maps of Google Play services (com.google.android.gms.maps, play-services-maps), whose
 * host program these machines lack: the library only shows its "needs Google Play services" notice.
 * Only the members the app calls; the map keeps what is put on it and draws nothing.
 * Makes camera moves; a move that fits bounds takes the zoom at which they fill the map's view
 * (256 px tiles, Web Mercator; a view not laid out yet counts as one tile).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(LatLng target) {
        return new CameraUpdate((current, width, height) -> new CameraPosition(target, current.zoom, current.tilt, current.bearing));
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate((current, width, height) -> new CameraPosition(target, zoom, current.tilt, current.bearing));
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate((current, width, height) -> fit(bounds, width, height, padding, current));
    }

    /** Fits the bounds into a box of the given size in pixels, centred on the map. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate((current, mapWidth, mapHeight) -> fit(bounds, width, height, padding, current));
    }

    private static CameraPosition fit(LatLngBounds bounds, int width, int height, int padding, CameraPosition current) {
        double spanX = (bounds.northeast.longitude - bounds.southwest.longitude + 360) % 360 / 360;
        double spanY = Math.abs(mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude));
        double zoomX = spanX == 0 ? 21 : log2(Math.max(1, width - 2 * padding) / 256.0 / spanX);
        double zoomY = spanY == 0 ? 21 : log2(Math.max(1, height - 2 * padding) / 256.0 / spanY);
        float zoom = (float) Math.max(2, Math.min(21, Math.min(zoomX, zoomY)));
        return new CameraPosition(bounds.getCenter(), zoom, current.tilt, current.bearing);
    }

    /** The latitude as a share of the world's height in Web Mercator. */
    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
