/*
 * Stand-in for the Skobbler (Telenav) maps SDK, which is not served; only the members the app calls.
 * Map data versions; the stand-in has no map data to update, so it only keeps the listener.
 */
package com.skobbler.ngx.versioning;

public final class SKVersioningManager {

    private static final SKVersioningManager INSTANCE = new SKVersioningManager();

    private SKMapVersioningListener mapUpdateListener;

    private SKVersioningManager() {
    }

    public static SKVersioningManager getInstance() {
        return INSTANCE;
    }

    public void setMapUpdateListener(SKMapVersioningListener listener) {
        mapUpdateListener = listener;
    }
}
