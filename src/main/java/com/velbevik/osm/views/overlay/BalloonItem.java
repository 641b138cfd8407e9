package com.velbevik.osm.views.overlay;

import android.graphics.drawable.Drawable;

/**
 * An item whose drawable is built from its map point, such as a balloon over a place or the label
 * of a city area. c() handles a tap on it; f() drops the drawable it keeps.
 *
 * @param <T> the data item, a map point
 */
public abstract class BalloonItem<T> extends OverlayItem<T> {

    public BalloonItem(T item) {
        super(item);
    }

    /**
     * The drawable for the given point.
     */
    public abstract Drawable a(org.mapsforge.a.a.a_2 position);

    @Override
    public final Drawable a(T item) {
        return a(getPoint());
    }

    /**
     * Releases the drawable; the next draw builds it again.
     */
    public final void f() {
        drawable = null;
    }
}
