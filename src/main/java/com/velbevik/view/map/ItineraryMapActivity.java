package com.velbevik.view.map;

import androidx.fragment.app.Fragment;

import com.velbevik.view.fragment.map.googlemap.GoogleCruiseMapFragment;
import com.velbevik.view.fragment.map.googlemap.ItineraryMapLoader;

/**
 * The main voyage's destinations and the route between them on a map; the voyage home's itinerary
 * map row opens it, with the row's cruise id (ZDS_CRUISEID) as the map's argument. A cruise row's
 * map button opens it with its cruise id, and then it shows that cruise's stops.
 */
public class ItineraryMapActivity extends BaseTripMapActivity {

    @Override
    protected Fragment createMapFragment() {
        Fragment fragment = getIntent().getIntExtra("ZDS_CRUISEID", 0) > 0 ? new GoogleCruiseMapFragment() : new ItineraryMapLoader();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    protected String getScreenName() {
        return "Map-Travel-Iti";
    }
}
