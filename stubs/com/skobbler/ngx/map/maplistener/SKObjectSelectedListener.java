/*
 * Stand-in for the Skobbler (Telenav) maps SDK, which is not served; only the members the app calls.
 * Told when the user selects a map object.
 */
package com.skobbler.ngx.map.maplistener;


public interface SKObjectSelectedListener {

    void onObjectSelected(int id);
}
