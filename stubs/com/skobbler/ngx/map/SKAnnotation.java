/*
 * Stand-in for the Skobbler (Telenav) maps SDK, which is not served; only the members the app calls.
 * A marker on the map: an id, a position and the view drawn for it.
 */
package com.skobbler.ngx.map;

import com.skobbler.ngx.SKCoordinate;

public class SKAnnotation {

    private final int uniqueID;
    private SKCoordinate location;
    private SKAnnotationView annotationView;

    public SKAnnotation(int uniqueID) {
        this.uniqueID = uniqueID;
    }

    public int getUniqueID() {
        return uniqueID;
    }

    public SKCoordinate getLocation() {
        return location;
    }

    public void setLocation(SKCoordinate location) {
        this.location = location;
    }

    public SKAnnotationView getAnnotationView() {
        return annotationView;
    }

    public void setAnnotationView(SKAnnotationView annotationView) {
        this.annotationView = annotationView;
    }
}
