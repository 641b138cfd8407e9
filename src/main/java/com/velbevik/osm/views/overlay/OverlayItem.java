package com.velbevik.osm.views.overlay;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * One item of an {@link ItemizedOverlay}: the data item d, drawn with the drawable a(d) at the
 * item's position. d() handles a tap on it and c() a long press. Two items are equal when their
 * data items stand at the same position.
 *
 * @param <T> the data item, a map point
 */
public abstract class OverlayItem<T> extends org.mapsforge.android.maps.c.g {

    public T d;
    Drawable drawable;

    public OverlayItem(T item) {
        this.d = item;
    }

    /**
     * The drawable for the item, with its bounds set around the point it marks.
     */
    public abstract Drawable a(T item);

    /**
     * A tap on the item; true when it was handled.
     */
    public boolean d() {
        return false;
    }

    /**
     * A long press on the item; true when it was handled.
     */
    public boolean c() {
        return false;
    }

    public final org.mapsforge.a.a.a_2 getPoint() {
        return d instanceof org.mapsforge.a.a.a_2 ? (org.mapsforge.a.a.a_2) d : null;
    }

    /**
     * The drawable, made once and kept.
     */
    protected final Drawable getDrawable() {
        if (drawable == null && d != null) {
            drawable = a(d);
        }
        return drawable;
    }

    @Override
    public void a(byte zoomLevel, Canvas canvas, org.mapsforge.a.a.c_2 topLeft) {
        final Rect bounds = getScreenBounds(zoomLevel, topLeft);
        if (bounds != null) {
            final Drawable marker = getDrawable();
            final Rect own = marker.copyBounds();
            marker.setBounds(bounds);
            marker.draw(canvas);
            marker.setBounds(own);
        }
    }

    /**
     * Where the item's drawable lies on the map's pixel plane relative to topLeft; null when the
     * item has no position or drawable.
     */
    final Rect getScreenBounds(byte zoomLevel, org.mapsforge.a.a.c_2 topLeft) {
        final org.mapsforge.a.a.a_2 point = getPoint();
        final Drawable marker = getDrawable();
        if (point == null || marker == null) {
            return null;
        }
        final int x = (int) (org.mapsforge.a.b.b_2.g(point.getLongitude(), zoomLevel) - topLeft.a);
        final int y = (int) (org.mapsforge.a.b.b_2.a(point.getLatitude(), zoomLevel) - topLeft.b);
        final Rect bounds = marker.copyBounds();
        bounds.offset(x, y);
        return bounds;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof OverlayItem) || o.getClass() != getClass()) {
            return false;
        }
        final org.mapsforge.a.a.a_2 point = getPoint();
        final org.mapsforge.a.a.a_2 other = ((OverlayItem<?>) o).getPoint();
        if (point == null || other == null) {
            return point == other && d == ((OverlayItem<?>) o).d;
        }
        return point.getLatitude() == other.getLatitude() && point.getLongitude() == other.getLongitude();
    }

    @Override
    public int hashCode() {
        final org.mapsforge.a.a.a_2 point = getPoint();
        return point == null ? 0 : Double.hashCode(point.getLatitude()) * 31 + Double.hashCode(point.getLongitude());
    }
}
