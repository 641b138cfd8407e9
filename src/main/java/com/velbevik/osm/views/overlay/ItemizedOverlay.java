package com.velbevik.osm.views.overlay;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.velbevik.osm.bounds.RegionBounds;

import org.mapsforge.android.maps.MapView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A map layer of overlay items. Items are drawn from the zoom level d upwards (-1: at every
 * level), the focused item last. A tap on an item is found by a(MotionEvent, MapView) and handled
 * by a(MapView): a short tap goes to the item's d(), a long press to its c().
 *
 * @param <Item> the kind of items
 */
public class ItemizedOverlay<Item extends OverlayItem> implements org.mapsforge.android.maps.c.d_2 {

    /** The lowest zoom level the items show at; -1 shows them at every level. */
    public int d;
    private final int overlayId;
    private final boolean focusedOnTop;
    private final List<Item> items = Collections.synchronizedList(new ArrayList<>());
    private Item focusedItem;
    private Item tappedItem;
    private boolean longPress;

    public ItemizedOverlay(int minZoom, int overlayId) {
        this(minZoom, false, overlayId);
    }

    /**
     * @param focusedOnTop whether the focused item is drawn over the others
     */
    public ItemizedOverlay(int minZoom, boolean focusedOnTop, int overlayId) {
        this.d = minZoom;
        this.focusedOnTop = focusedOnTop;
        this.overlayId = overlayId;
    }

    /**
     * The items, to change in place.
     */
    public final List<Item> e() {
        return items;
    }

    /**
     * Replaces the items.
     */
    public final void a(List<Item> newItems) {
        synchronized (items) {
            items.clear();
            if (newItems != null) {
                items.addAll(newItems);
            }
        }
    }

    /**
     * Focuses an item; null clears the focus.
     */
    public final void a(Item item) {
        focusedItem = item;
    }

    /**
     * Removes every item.
     */
    public final void d() {
        items.clear();
        focusedItem = null;
        tappedItem = null;
    }

    protected boolean isShownAt(byte zoomLevel) {
        return d < 0 || zoomLevel >= d;
    }

    @Override
    public void a(RegionBounds bounds, byte zoomLevel, Canvas canvas) {
        if (!isShownAt(zoomLevel)) {
            return;
        }
        final org.mapsforge.a.a.c_2 topLeft = new org.mapsforge.a.a.c_2(org.mapsforge.a.b.b_2.g(bounds.minLongitude, zoomLevel),
                org.mapsforge.a.b.b_2.a(bounds.maxLatitude, zoomLevel));
        final Item focused = focusedItem;
        synchronized (items) {
            for (Item item : items) {
                if (!focusedOnTop || item != focused) {
                    item.a(zoomLevel, canvas, topLeft);
                }
            }
        }
        if (focusedOnTop && focused != null) {
            focused.a(zoomLevel, canvas, topLeft);
        }
    }

    @Override
    public void a() {
        tappedItem = null;
    }

    /**
     * Finds the item under a finished tap; true when there is one.
     */
    @Override
    public boolean a(MotionEvent event, MapView mapView) {
        tappedItem = null;
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return false;
        }
        final byte zoomLevel = mapView.getMapViewPosition().b();
        if (!isShownAt(zoomLevel)) {
            return false;
        }
        final RegionBounds shown = mapView.getMapViewPosition().a();
        final org.mapsforge.a.a.c_2 topLeft = new org.mapsforge.a.a.c_2(org.mapsforge.a.b.b_2.g(shown.minLongitude, zoomLevel),
                org.mapsforge.a.b.b_2.a(shown.maxLatitude, zoomLevel));
        final int x = (int) event.getX();
        final int y = (int) event.getY();
        synchronized (items) {
            // the last drawn item is on top
            for (int i = items.size() - 1; i >= 0; i--) {
                final Item item = items.get(i);
                final Rect itemBounds = item.getScreenBounds(zoomLevel, topLeft);
                if (itemBounds != null && itemBounds.contains(x, y)) {
                    tappedItem = item;
                    break;
                }
            }
        }
        longPress = event.getEventTime() - event.getDownTime() >= ViewConfiguration.getLongPressTimeout();
        return tappedItem != null;
    }

    /**
     * Hands the tap found by a(MotionEvent, MapView) to its item.
     */
    @Override
    public boolean a(MapView mapView) {
        final Item item = tappedItem;
        tappedItem = null;
        if (item == null) {
            return false;
        }
        final boolean handled = longPress ? item.c() : item.d();
        mapView.getOverlayController().l();
        return handled;
    }

    @Override
    public int b() {
        return overlayId;
    }

    @Override
    public int c() {
        return overlayId;
    }
}
