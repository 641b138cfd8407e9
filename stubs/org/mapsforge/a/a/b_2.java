/*
 * Stand-in for the customised mapsforge 0.3-style map library the app was built with (its names were
 * shortened by the shrinker); that fork is not served. Only the members the app calls.
 * org.mapsforge.a.a.b_2: a map position, a centre point and a zoom level.
 */
package org.mapsforge.a.a;

public class b_2 {

    /** The centre. */
    public final a_2 a;
    /** The zoom level. */
    public final byte b;

    public b_2(a_2 center, byte zoomLevel) {
        a = center;
        b = zoomLevel;
    }
}
