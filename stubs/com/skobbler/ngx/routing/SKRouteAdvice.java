/*
 * Stand-in for the Skobbler (Telenav) maps SDK, which is not served; only the members the app calls.
 * One turn instruction of a calculated route.
 */
package com.skobbler.ngx.routing;

import com.skobbler.ngx.SKCoordinate;

public class SKRouteAdvice {

    private final SKCoordinate advicePosition;
    private final String streetName;
    private final int distanceToAdvice;

    public SKRouteAdvice(SKCoordinate advicePosition, String streetName, int distanceToAdvice) {
        this.advicePosition = advicePosition;
        this.streetName = streetName;
        this.distanceToAdvice = distanceToAdvice;
    }

    public SKCoordinate getAdvicePosition() {
        return advicePosition;
    }

    public String getStreetName() {
        return streetName;
    }

    /** Distance in metres from the previous advice. */
    public int getDistanceToAdvice() {
        return distanceToAdvice;
    }
}
