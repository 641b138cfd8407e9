/*
 * Converts degrees to radians; for example, 180 gives Math.PI.
 */
package com.velbevik.util;

public final class AngleUtils {

    public static double toRadians(double degrees) {
        return degrees * Math.PI / 180.0d;
    }
}
