package com.velbevik.view.fragment.map.filter;

import android.os.Bundle;

/**
 * A map opened on one coordinate (the arguments' center_latitude_key and center_longitude_key, -500
 * when absent), which zoomToCoordinate shows once the map is set up.
 */
public abstract class CoordinateMapFragment extends MapWithBalloonFragment {

    protected double latitude = -500;
    protected double longitude = -500;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if (args != null) {
            latitude = args.getDouble("center_latitude_key", -500);
            longitude = args.getDouble("center_longitude_key", -500);
        }
    }

    @Override
    public void centerOnTarget() {
        zoomToCoordinate();
    }
}
