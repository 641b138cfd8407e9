/*
 * Stand-in for the Skobbler (Telenav) maps SDK, which is not served; only the members the app calls.
 * Keeps the last GPS position the app reported.
 */
package com.skobbler.ngx.positioner;

public final class SKPositionerManager {

    private static final SKPositionerManager INSTANCE = new SKPositionerManager();

    private SKPosition currentPosition;

    private SKPositionerManager() {
    }

    public static SKPositionerManager getInstance() {
        return INSTANCE;
    }

    public void reportNewGPSPosition(SKPosition position) {
        currentPosition = position;
    }
}
