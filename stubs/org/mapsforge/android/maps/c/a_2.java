/*
 * Stand-in for the customised mapsforge 0.3-style map library the app was built with (its names were
 * shortened by the shrinker); that fork is not served. Only the members the app calls.
 * org.mapsforge.android.maps.c.a_2: a circle around a map position, such as the accuracy of a GPS
 * fix. The app never gives it a position, so it draws nothing; it only keeps its paints.
 */
package org.mapsforge.android.maps.c;

import android.graphics.Canvas;
import android.graphics.Paint;

public class a_2 extends g {

    private final Paint fill;
    private final Paint stroke;

    public a_2(Paint fill, Paint stroke) {
        this.fill = fill;
        this.stroke = stroke;
    }

    @Override
    public void a(byte zoomLevel, Canvas canvas, org.mapsforge.a.a.c_2 topLeft) {
    }
}
