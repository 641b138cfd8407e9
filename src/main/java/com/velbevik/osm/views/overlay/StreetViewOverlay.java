/*
 * Draws each street as a solid PathOverlayItem, all built once in the constructor; null input
 * draws nothing.
 */
package com.velbevik.osm.views.overlay;

import android.graphics.Canvas;

import java.util.ArrayList;

/**
 * The streets of a street view, one line each.
 */
public class StreetViewOverlay extends org.mapsforge.android.maps.c.g {

    private final ArrayList<PathOverlayItem> streets = new ArrayList<>();

    public StreetViewOverlay(ArrayList<ArrayList<org.mapsforge.a.a.a_2>> paths) {
        if (paths != null) {
            for (ArrayList<org.mapsforge.a.a.a_2> street : paths) {
                streets.add(new PathOverlayItem(street, false));
            }
        }
    }

    @Override
    public void a(byte zoomLevel, Canvas canvas, org.mapsforge.a.a.c_2 topLeft) {
        // Streets draw in list order, so a later street paints over an earlier one.
        for (PathOverlayItem street : streets) {
            street.a(zoomLevel, canvas, topLeft);
        }
    }
}
