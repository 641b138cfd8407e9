/*
 * Draws a line through a copied list of map points, turning each point into pixels relative to the
 * shown region's top-left corner; the boolean chooses a dashed stroke instead of a solid one.
 */
package com.velbevik.osm.views.overlay;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;
import java.util.List;

/**
 * A line through map points: a calculated route drawn solid, or the line joining the places of a
 * trip drawn dashed.
 */
public class PathOverlayItem extends org.mapsforge.android.maps.c.g {

    private static final int LINE_COLOR = Color.parseColor("#00796B");

    private final List<org.mapsforge.a.a.a_2> points;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public PathOverlayItem(ArrayList<org.mapsforge.a.a.a_2> points, boolean tripLine) {
        // Copied, so later changes to the caller's list do not move the line; null gives an empty
        // line.
        this.points = points != null ? new ArrayList<>(points) : new ArrayList<>();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6f);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(LINE_COLOR);
        if (tripLine) {
            // 18 pixels drawn, then 12 skipped, starting at phase 0.
            paint.setPathEffect(new DashPathEffect(new float[]{18f, 12f}, 0f));
        }
    }

    @Override
    public void a(byte zoomLevel, Canvas canvas, org.mapsforge.a.a.c_2 topLeft) {
        // Fewer than two points make no segment.
        if (points.size() < 2) {
            return;
        }
        // One Path is reused on every draw and emptied first.
        path.rewind();
        boolean first = true;
        for (org.mapsforge.a.a.a_2 point : points) {
            final float x = (float) (org.mapsforge.a.b.b_2.g(point.getLongitude(), zoomLevel) - topLeft.a);
            final float y = (float) (org.mapsforge.a.b.b_2.a(point.getLatitude(), zoomLevel) - topLeft.b);
            // The first point starts the path and each later one adds a straight segment, so three
            // points give two segments.
            if (first) {
                path.moveTo(x, y);
                first = false;
            } else {
                path.lineTo(x, y);
            }
        }
        canvas.drawPath(path, paint);
    }
}
