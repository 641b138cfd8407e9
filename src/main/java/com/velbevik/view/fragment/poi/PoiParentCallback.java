package com.velbevik.view.fragment.poi;

/**
 * A fragment that hosts POI detail pages. A page tells its parent when it closes or changed its
 * data, so the parent can reload; hosts nested in another host forward the call upwards.
 */
public interface PoiParentCallback {
    void notifyParentClosed();
}
