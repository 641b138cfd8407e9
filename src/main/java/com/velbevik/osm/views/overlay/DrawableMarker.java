package com.velbevik.osm.views.overlay;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/**
 * A drawable drawn at a map point, with the bounds it was given, turned by rotation degrees
 * around that point.
 */
public class DrawableMarker extends org.mapsforge.android.maps.c.c_2 {

    public float rotation;

    public DrawableMarker(Drawable drawable) {
        super(drawable);
    }

    @Override
    public void a(byte zoomLevel, Canvas canvas, org.mapsforge.a.a.c_2 topLeft) {
        final org.mapsforge.a.a.a_2 point = b();
        if (point == null) {
            return;
        }
        final float x = (float) (org.mapsforge.a.b.b_2.g(point.getLongitude(), zoomLevel) - topLeft.a);
        final float y = (float) (org.mapsforge.a.b.b_2.a(point.getLatitude(), zoomLevel) - topLeft.b);
        canvas.save();
        canvas.rotate(rotation, x, y);
        super.a(zoomLevel, canvas, topLeft);
        canvas.restore();
    }
}
