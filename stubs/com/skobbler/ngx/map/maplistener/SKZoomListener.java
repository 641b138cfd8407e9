/*
 * Stand-in for the Skobbler (Telenav) maps SDK, which is not served; only the members the app calls.
 * Told when the user zooms the map.
 */
package com.skobbler.ngx.map.maplistener;


public interface SKZoomListener {

    void onActionZoom();
}
