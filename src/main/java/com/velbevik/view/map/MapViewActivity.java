package com.velbevik.view.map;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.velbevik.enums.MapMode;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.map.MapFragment;
import com.velbevik.view.fragment.map.MapRoutingFragment;
import com.velbevik.view.fragment.map.MapShipRoutingFragment;
import com.velbevik.view.fragment.map.filter.CruiseItineraryMapFragment;
import com.velbevik.view.fragment.map.filter.RouteLoader;
import com.velbevik.view.fragment.map.googlemap.PoiMarkerFragment;
import com.runawaytrips.guides.alicante.R;

/**
 * The guide map. The intent's map mode (EXTRA_MODE, a MapMode id) picks what it shows: the
 * exploration map (the default), the route to a POI, or one POI or picture located on the map;
 * an intent with start and end points (KGS, KGE) shows the route between them; one with a cruise id
 * (ZDS_CRUISEID, the voyage's itinerary map row) shows that cruise's stops, or for 0 the voyage's
 * destinations.
 */
public class MapViewActivity extends BaseMtripActivity {

    public static final String EXTRA_MODE = "com.velbevik.map.mode";

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        setContentView(R.layout.map_view_activity);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.map_view_container, getIntent().hasExtra("KGE") ? new MapShipRoutingFragment()
                            : getIntent().hasExtra("ZDS_CRUISEID") ? createItineraryMap() : createMapFragment(getMode()))
                    .commit();
        }
    }

    private MapMode getMode() {
        MapMode mode = MapMode.valueOf(getIntent().getIntExtra(EXTRA_MODE, MapMode.EXPLORATION.id));
        return mode != null ? mode : MapMode.EXPLORATION;
    }

    private Fragment createItineraryMap() {
        Fragment map = getIntent().getIntExtra("ZDS_CRUISEID", 0) > 0 ? new CruiseItineraryMapFragment() : new RouteLoader();
        map.setArguments(getIntent().getExtras());
        return map;
    }

    private static Fragment createMapFragment(MapMode mode) {
        switch (mode) {
            case ROUTAGE:
                return new MapRoutingFragment();
            case LOCATE_POI:
            case LOCATE_POI_PICTURE:
            case LOCATE_POI_FROM_POI_DETAIL_NEAR_BY_AROUND_ME:
            case LOCATION_ON_PICTURE:
            case TRIP_JOURNAL:
                return new PoiMarkerFragment();
            default:
                return new MapFragment();
        }
    }

    @Override
    protected String getScreenName() {
        return "Map";
    }
}
