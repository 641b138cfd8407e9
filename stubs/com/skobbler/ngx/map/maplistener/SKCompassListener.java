/*
 * Stand-in for the Skobbler (Telenav) maps SDK, which is not served; only the members the app calls.
 * Told when the user taps the compass.
 */
package com.skobbler.ngx.map.maplistener;


public interface SKCompassListener {

    void onCompassSelected();
}
