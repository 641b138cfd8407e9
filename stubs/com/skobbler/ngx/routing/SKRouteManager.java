/*
 * Stand-in for the Skobbler (Telenav) maps SDK, which is not served; only the members the app calls.
 * Route calculation entry point; keeps the listener the app sets.
 */
package com.skobbler.ngx.routing;

public final class SKRouteManager {

    private static final SKRouteManager INSTANCE = new SKRouteManager();

    private SKRouteListener routeListener;

    private SKRouteManager() {
    }

    public static SKRouteManager getInstance() {
        return INSTANCE;
    }

    public void setRouteListener(SKRouteListener routeListener) {
        this.routeListener = routeListener;
    }
}
