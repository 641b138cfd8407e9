/*
 * Stand-in for the customised mapsforge 0.3-style map library the app was built with (its names were
 * shortened by the shrinker); that fork is not served. Only the members the app calls.
 * org.mapsforge.a.a.c_2: a point on the map's pixel plane.
 */
package org.mapsforge.a.a;

public class c_2 {

    /** x, in pixels. */
    public final double a;
    /** y, in pixels. */
    public final double b;

    public c_2(double x, double y) {
        a = x;
        b = y;
    }
}
