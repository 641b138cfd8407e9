package com.velbevik.osm.views.overlay;

import android.graphics.drawable.Drawable;

/**
 * A drawable drawn at a map point, with the bounds it was given.
 */
public class DrawableMarker extends org.mapsforge.android.maps.c.c_2 {

    public DrawableMarker(Drawable drawable) {
        super(drawable);
    }
}
