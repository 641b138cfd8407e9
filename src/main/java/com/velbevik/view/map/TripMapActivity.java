package com.velbevik.view.map;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.Trip;
import com.velbevik.guide.TripVisit;
import com.velbevik.tools.CursorUtils;
import com.velbevik.view.fragment.detail.PoiTripFragment;
import com.velbevik.view.fragment.map.googlemap.GoogleTripMapFragment;
import com.velbevik.view.fragment.map.trip.TripMapFragment;
import com.runawaytrips.guides.alicante.R;

/**
 * The current trip day on a map, with the day's visits in a pager over the bottom of the map: the
 * Google map while the network is up, the offline map without it.
 */
public class TripMapActivity extends BaseTripMapActivity {

    @Override
    protected Fragment createMapFragment() {
        if (CursorUtils.isOnline(this)) {
            return new GoogleTripMapFragment();
        }
        return new TripMapFragment();
    }

    /**
     * The offline map, once shown, is handed the visits of the trip's current day.
     */
    @Override
    public void onMapLoaded() {
        Fragment map = getSupportFragmentManager().findFragmentById(R.id.trip_map_container);
        if (map instanceof TripMapFragment) {
            DatabaseHelper db = DatabaseHelper.getInstance(this);
            Trip trip = Trip.getCurrent(db);
            ((TripMapFragment) map).onCursorLoaded(TripVisit.queryDayVisits(trip.currentDay, trip.pk, db));
        }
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
