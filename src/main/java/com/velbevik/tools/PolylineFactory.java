package com.velbevik.tools;

import android.content.res.Resources;
import android.graphics.Color;

import androidx.core.content.res.ResourcesCompat;

import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.SKPolyline;
import com.runawaytrips.guides.alicante.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the route lines drawn on the Skobbler map.
 */
public final class PolylineFactory {

    private static final int LINE_SIZE = 5;
    private static final int DEFAULT_COLOR = Color.parseColor("#00796B");

    private PolylineFactory() {
    }

    /**
     * A line through the points (SKCoordinate or mapsforge points) in the default route color.
     */
    public static SKPolyline create(List<?> points) {
        return build(0, points, DEFAULT_COLOR);
    }

    /**
     * A line with the given identifier through the points, in the app's main color.
     */
    public static SKPolyline create(int id, List<?> points, Resources resources) {
        return build(id, points, ResourcesCompat.getColor(resources, R.color.mainColor, null));
    }

    private static SKPolyline build(int id, List<?> points, int color) {
        final List<SKCoordinate> nodes = new ArrayList<>(points.size());
        for (Object point : points) {
            if (point instanceof SKCoordinate) {
                nodes.add((SKCoordinate) point);
            } else if (point instanceof org.mapsforge.a.a.a_2) {
                final org.mapsforge.a.a.a_2 p = (org.mapsforge.a.a.a_2) point;
                nodes.add(new SKCoordinate(p.getLatitude(), p.getLongitude()));
            }
        }
        final SKPolyline polyline = new SKPolyline();
        polyline.setIdentifier(id);
        polyline.setNodes(nodes);
        polyline.setColor(new float[]{Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f, 1f});
        polyline.setLineSize(LINE_SIZE);
        return polyline;
    }
}
