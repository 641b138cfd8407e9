/*
 * Stand-in for the Skobbler (Telenav) maps SDK, which is not served; only the members the app calls.
 * The library's entry point. The stand-in map needs no map data or licence set-up, so it counts as
 * initialised from the start.
 */
package com.skobbler.ngx;

public final class SKMaps {

    private static final SKMaps INSTANCE = new SKMaps();

    private SKMaps() {
    }

    public static SKMaps getInstance() {
        return INSTANCE;
    }

    public boolean isSKMapsInitialized() {
        return true;
    }
}
