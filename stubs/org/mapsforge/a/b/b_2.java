/*
 * Stand-in for the customised mapsforge 0.3-style map library the app was built with (its names were
 * shortened by the shrinker); that fork is not served. Only the members the app calls.
 * org.mapsforge.a.b.b_2: the Web Mercator projection onto a plane of 256-pixel tiles, whose size
 * doubles with each zoom level.
 */
package org.mapsforge.a.b;

public final class b_2 {

    public static final int TILE_SIZE = 256;

    private b_2() {
    }

    /** The pixel x of a longitude at a zoom level. */
    public static double g(double longitude, byte zoomLevel) {
        return (longitude + 180) / 360 * mapSize(zoomLevel);
    }

    /** The pixel y of a latitude at a zoom level. */
    public static double a(double latitude, byte zoomLevel) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112877980659, Math.min(85.05112877980659, latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * mapSize(zoomLevel);
    }

    /** The longitude at a pixel x. */
    public static double pixelXToLongitude(double pixelX, byte zoomLevel) {
        return pixelX / mapSize(zoomLevel) * 360 - 180;
    }

    /** The latitude at a pixel y. */
    public static double pixelYToLatitude(double pixelY, byte zoomLevel) {
        double y = 0.5 - pixelY / mapSize(zoomLevel);
        return 90 - 360 * Math.atan(Math.exp(-y * 2 * Math.PI)) / Math.PI;
    }

    private static double mapSize(byte zoomLevel) {
        return (double) TILE_SIZE * (1L << zoomLevel);
    }
}
