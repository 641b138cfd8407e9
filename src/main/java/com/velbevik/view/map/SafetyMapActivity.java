package com.velbevik.view.map;

import androidx.fragment.app.Fragment;

import com.velbevik.view.fragment.map.googlemap.SafetyMapFragment;

/**
 * The safety scores that the main voyage's sync stored, as markers on a map; the guide home's
 * safety scores tile (mtrip://safety_scores) opens it.
 */
public class SafetyMapActivity extends BaseTripMapActivity {

    @Override
    protected Fragment createMapFragment() {
        return new SafetyMapFragment();
    }

    @Override
    protected String getScreenName() {
        return "Map-Safety";
    }
}
