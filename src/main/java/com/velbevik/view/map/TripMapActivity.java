package com.velbevik.view.map;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.velbevik.view.fragment.detail.PoiTripFragment;
import com.velbevik.view.fragment.map.googlemap.GoogleTripMapFragment;

/**
 * The current trip day on a map, with the day's visits in a pager over the bottom of the map.
 */
public class TripMapActivity extends BaseTripMapActivity {

    @Override
    protected Fragment createMapFragment() {
        return new GoogleTripMapFragment();
    }

    @Override
    protected Fragment createBottomPanel() {
        PoiTripFragment fragment = new PoiTripFragment();
        Bundle args = new Bundle();
        args.putBoolean("KY_MAP_MODE", true);
        args.putBoolean("KY_HAS_VIEW_PAGER", true);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected String getScreenName() {
        return "Trip-map";
    }
}
