/*
 * Stand-in for the customised mapsforge 0.3-style map library the app was built with (its names were
 * shortened by the shrinker); that fork is not served. Only the members the app calls.
 * Redraws the overlays of a map view.
 */
package org.mapsforge.android.maps;

public class OverlayController {

    private final MapView mapView;

    OverlayController(MapView mapView) {
        this.mapView = mapView;
    }

    /** Redraws the overlays. */
    public void l() {
        mapView.postInvalidate();
    }
}
