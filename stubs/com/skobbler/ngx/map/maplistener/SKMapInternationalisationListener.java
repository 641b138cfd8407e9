/*
 * Stand-in for the Skobbler (Telenav) maps SDK, which is not served; only the members the app calls.
 * Told when the map asks for its label language.
 */
package com.skobbler.ngx.map.maplistener;


public interface SKMapInternationalisationListener {

    void onInternationalisationCalled(int option);
}
