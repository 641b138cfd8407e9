/*
 * Stand-in for the customised mapsforge 0.3-style map library the app was built with (its names were
 * shortened by the shrinker); that fork is not served. Only the members the app calls.
 * org.mapsforge.android.maps.c.a_2: a circle around a map position, such as the accuracy of a GPS
 * fix: its centre and radius in metres are set by the app, and it is drawn with its paints.
 */
package org.mapsforge.android.maps.c;

import android.graphics.Canvas;
import android.graphics.Paint;

public class a_2 extends g {

    private final Paint fill;
    private final Paint stroke;
    private org.mapsforge.a.a.a_2 center;
    private float radius;

    public a_2(Paint fill, Paint stroke) {
        this.fill = fill;
        this.stroke = stroke;
    }

    public void a(org.mapsforge.a.a.a_2 center) {
        this.center = center;
    }

    /** The radius in metres. */
    public void a(float radius) {
        this.radius = radius;
    }

    @Override
    public void a(byte zoomLevel, Canvas canvas, org.mapsforge.a.a.c_2 topLeft) {
        if (center == null || radius <= 0) {
            return;
        }
        float x = (float) (org.mapsforge.a.b.b_2.g(center.getLongitude(), zoomLevel) - topLeft.a);
        float y = (float) (org.mapsforge.a.b.b_2.a(center.getLatitude(), zoomLevel) - topLeft.b);
        // metres per pixel of 256-pixel Web Mercator tiles at this latitude and zoom
        double metresPerPixel = Math.cos(Math.toRadians(center.getLatitude())) * 2 * Math.PI * 6378137
                / (256L << zoomLevel);
        float pixels = (float) (radius / metresPerPixel);
        canvas.drawCircle(x, y, pixels, fill);
        canvas.drawCircle(x, y, pixels, stroke);
    }
}
