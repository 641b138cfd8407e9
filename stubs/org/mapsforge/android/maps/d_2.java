/*
 * Stand-in for the customised mapsforge 0.3-style map library the app was built with (its names were
 * shortened by the shrinker); that fork is not served. Only the members the app calls.
 * org.mapsforge.android.maps.d_2: the zoom limits of a map view.
 */
package org.mapsforge.android.maps;

public class d_2 {

    /** The highest zoom level. */
    public byte f = 20;
    /** The lowest zoom level. */
    public byte g = 0;

    /** Sets the lowest zoom level. */
    public void a(byte zoomLevelMin) {
        g = zoomLevelMin;
    }
}
