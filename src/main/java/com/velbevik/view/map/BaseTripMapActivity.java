package com.velbevik.view.map;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.view.BaseMtripActivity;
import com.runawaytrips.guides.alicante.R;

/**
 * A trip map screen: the map fills the screen and an optional panel lies over its bottom. The map
 * fragments keep their controls and markers above that panel through getMapBottomPadding.
 */
public abstract class BaseTripMapActivity extends BaseMtripActivity {

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        setContentView(R.layout.trip_map_activity);
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.trip_map_container, createMapFragment());
            Fragment panel = createBottomPanel();
            if (panel != null) {
                transaction.add(R.id.trip_map_bottom_panel, panel);
            }
            transaction.commit();
        }
    }

    protected abstract Fragment createMapFragment();

    /**
     * The fragment shown over the bottom of the map, or null for none.
     */
    protected Fragment createBottomPanel() {
        return null;
    }

    /**
     * Height of the bottom panel in pixels, 0 while it is hidden or empty.
     */
    public int getMapBottomPadding() {
        View panel = findViewById(R.id.trip_map_bottom_panel);
        if (panel == null || panel.getVisibility() != View.VISIBLE) {
            return 0;
        }
        return panel.getHeight();
    }
}
