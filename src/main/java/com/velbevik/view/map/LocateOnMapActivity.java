/*
 * Hosts a LocateMapFragment under a fixed tag and, when Done is tapped, reads the map's center and
 * zoom back through BaseMapFragment to hand them to the caller as the activity result. The
 * fragment is added only on a first creation, while the Done listener is set on every creation.
 */
package com.velbevik.view.map;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.map.BaseMapFragment;
import com.velbevik.view.fragment.map.googlemap.LocateMapFragment;
import com.runawaytrips.guides.alicante.R;

import org.mapsforge.a.a.a_2;

/**
 * Lets the user pick a position: the map opens on the intent's center_latitude_key,
 * center_longitude_key and zoom, and Done returns RESULT_OK with the map's center and zoom in the
 * LOCATION_BUNDLE_KEY bundle (request 304 at the callers).
 */
public class LocateOnMapActivity extends BaseMtripActivity {

    private static final String MAP_TAG = "LOCATE_MAP";

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        setContentView(R.layout.locate_on_map_activity);
        // After a recreation the fragment manager restores the map itself, so adding it again
        // would put a second map under the same tag.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.locate_map_container, new LocateMapFragment(), MAP_TAG)
                    .commit();
        }
        findViewById(R.id.locate_map_done).setOnClickListener(v -> returnPosition());
    }

    private void returnPosition() {
        // Looking the map up by tag at tap time finds whichever fragment instance is current,
        // including one restored after recreation.
        BaseMapFragment map = (BaseMapFragment) getSupportFragmentManager().findFragmentByTag(MAP_TAG);
        a_2 center = map != null ? map.getMapCenter() : null;
        // No fragment or no center yet ends as a cancel, so the caller gets no LOCATION_BUNDLE_KEY
        // extra to read.
        if (center == null) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }
        Bundle location = new Bundle();
        location.putDouble("center_latitude_key", center.getLatitude());
        location.putDouble("center_longitude_key", center.getLongitude());
        location.putInt("com.velbevik.osm.views.zoom", map.getMapZoom());
        Intent data = new Intent();
        data.putExtra("LOCATION_BUNDLE_KEY", location);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    protected String getScreenName() {
        return "Map-Locate";
    }
}
