/*
 * Stand-in for the Skobbler (Telenav) maps SDK, which is not served; only the members the app calls.
 * A GPS fix handed to the positioner.
 */
package com.skobbler.ngx.positioner;

import android.location.Location;

import com.skobbler.ngx.SKCoordinate;

public class SKPosition {

    private final SKCoordinate coordinate;
    private final double heading;

    public SKPosition(Location location) {
        coordinate = new SKCoordinate(location.getLatitude(), location.getLongitude());
        heading = location.getBearing();
    }
}
