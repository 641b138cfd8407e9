package com.velbevik.view.map;

import android.os.Bundle;

import com.velbevik.tools.CursorUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.map.googlemap.GoogleJournalMapFragment;
import com.velbevik.view.fragment.map.trip.MapJournalFragment;
import com.runawaytrips.guides.alicante.R;

/**
 * The check-ins of the journal on a map (the map side of the check-in list): the Google map while the
 * network is up, the offline map without it.
 */
public class GuideBrowserMapCheckInActivity extends BaseMtripActivity {

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        setContentView(R.layout.map_view_activity);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.map_view_container, CursorUtils.isOnline(this) ? new GoogleJournalMapFragment() : new MapJournalFragment())
                    .commit();
        }
    }

    @Override
    protected String getScreenName() {
        return "Browse-check-in-map";
    }
}
