/*
 * Stand-in for the customised mapsforge 0.3-style map library the app was built with (its names were
 * shortened by the shrinker); that fork is not served. Only the members the app calls.
 * org.mapsforge.android.maps.c.g: an item drawn by an overlay.
 */
package org.mapsforge.android.maps.c;

import android.graphics.Canvas;

import org.mapsforge.a.a.c_2;

public abstract class g {

    /** Draws the item; topLeft is the pixel position of the shown area's top-left corner. */
    public abstract void a(byte zoomLevel, Canvas canvas, c_2 topLeft);
}
