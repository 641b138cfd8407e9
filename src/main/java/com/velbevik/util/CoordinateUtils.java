/*
 * Accepts a latitude/longitude pair only when neither value is NaN, both lie within ±90 and ±180,
 * and the pair is not exactly 0,0.
 */
package com.velbevik.util;

public final class CoordinateUtils {

    public static boolean isValidCoordinate(double lat, double lon) {
        return !Double.isNaN(lat)
                && !Double.isNaN(lon)
                && !(lat == 0 && lon == 0)
                && lat <= 90
                && lat >= -90
                && lon <= 180
                && lon >= -180
                && lat != -500
                && lon != -500;
    }
}
