/*
 * When Google Maps is ready, installs the tap listener and loads the current region bounds on a
 * background task. If the fragment still has its activity and map view, it then sets up the info
 * window, shows the region, restores a saved camera position, schedules the delayed data refresh
 * and turns on the my-location layer. If the activity remains but the map view is gone, it checks
 * Play Services instead.
 */
package com.velbevik.view.fragment.map.googlemap;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.map.IMap;
import com.velbevik.map.google.GoogleMtripMap;
import com.velbevik.osm.bounds.RegionBounds;

final class RegionMapReadyListener implements OnMapReadyCallback {
    private final GoogleMapFragmentBase fragment;

    public RegionMapReadyListener(GoogleMapFragmentBase fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onMapReady(GoogleMap googleMap) {

        googleMap.setOnMapClickListener(new MarkerMapClickListener(fragment));

        TaskRunner.execute(new BackgroundTask() {

            @Override
            public void onPrepare() {
            }

            @Override
            public Object compute() throws Exception {
                fragment.isMapInitialized();
                return RegionBounds.loadCurrent(DatabaseHelper.getInstance(fragment.getContext()));
            }

            @Override
            public final void onResult(final Object result) {

                final RegionBounds region = (RegionBounds) result;
                // Once the activity is gone, the loaded region is dropped and nothing is set up.
                if (!fragment.isActivityGone()) {

                    if (fragment.mapView != null) {
                        //fragment is visible

                        fragment.setupMap();

                        ((GoogleMtripMap) fragment.mapView).showRegion(region, false, false);

                        // Runs after showRegion, so a saved camera position is applied last.
                        fragment.moveCameraToStart();

                        // Schedules the data load one second later through DelayedRefreshTask.
                        fragment.onMapUpdate();

                        ((GoogleMtripMap) fragment.mapView).setEnableMyLocation(true);

                        IMap currentMap = fragment.mapView;
                        return;
                    }
                    if (fragment.mapView == null) {
                        fragment.checkPlayServices();
                    }
                }
            }

        });
    }

}
