package com.velbevik.view.map;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.detail.PoiDialogFragment;
import com.velbevik.view.fragment.map.BaseMapFragment;
import com.runawaytrips.guides.alicante.R;

/**
 * A trip map screen: the map fills the screen and an optional panel lies over its bottom. The map
 * fragments keep their controls and markers above that panel through getMapBottomPadding, and
 * report to it as their MapActivityListener: a place picked on the map opens the place's page.
 */
public abstract class BaseTripMapActivity extends BaseMtripActivity implements BaseMapFragment.MapActivityListener {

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

    @Override
    public void onPoiSelected(int poiId) {
        PoiDialogFragment.showPoiDialogByMode(61000, poiId, -1, false, 0, getSupportFragmentManager());
    }

    /**
     * A marker tapped: its place opens; false leaves the map its own handling of the tap.
     */
    @Override
    public boolean onAnnotationSelected(int poiId) {
        onPoiSelected(poiId);
        return false;
    }

    /**
     * false: the map shows the item's own balloon.
     */
    @Override
    public boolean onItemSelected(int poiId) {
        return false;
    }

    @Override
    public void close() {
        finish();
    }

    /**
     * The map loads, reloads and clears its own places; the screen has nothing to add.
     */
    @Override
    public void onMapLoaded() {
    }

    @Override
    public void onRefreshRequested() {
    }

    @Override
    public void onReload() {
    }

    @Override
    public void onCancel() {
    }
}
