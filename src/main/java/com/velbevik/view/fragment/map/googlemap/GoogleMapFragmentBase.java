/*
 * Base for Google Maps screens whose loading starts from the map-ready callback:
 * registerMapListener hands this fragment to a RegionMapReadyListener, which prepares the map and
 * calls onMapUpdate, and onMapUpdate defers startLoading by one second. Filter changes, point
 * selection and taps in the filter list all lead to startLoading, and a tap in the filter list
 * stores the choice first. Every point counts as inside the boundaries, clustering is off and no
 * MapAsyncTask is created.
 */
package com.velbevik.view.fragment.map.googlemap;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.velbevik.guide.MapPoi;
import com.velbevik.map.google.GoogleMtripMap;
import com.velbevik.osm.bounds.RegionBounds;
import com.velbevik.view.fragment.map.BaseMapFragment;
import com.velbevik.view.fragment.map.filter.BaseMapFilterFragment;
import com.runawaytrips.guides.alicante.R;

import java.util.HashMap;

public abstract class GoogleMapFragmentBase extends MarkerMapFragment {

    protected HashMap<String, MapPoi> cache = new HashMap<String, MapPoi>();


    @Override
    protected final void registerMapListener() {
        ((GoogleMtripMap) mapView).addMapReadyCallback(new RegionMapReadyListener(this));
    }


    @Override
    public final boolean isInsideBoundaries(int poiId) {
        return true;
    }

    @Override
    public final void onMapUpdate() {
        // The Handler uses the calling thread's looper, so this must run on a thread that has one;
        // DelayedRefreshTask calls startLoading after 1000 ms.
        new Handler().postDelayed(new DelayedRefreshTask(this), 1000);
    }

    @Override
    protected final void onLoadFailed() {
        // clear removes every marker and line already drawn, so a failed load leaves an empty map.
        if (mapView != null && ((GoogleMtripMap) mapView).googleMap != null) {
            ((GoogleMtripMap) mapView).googleMap.clear();
        }
    }

    @Override
    protected final boolean isClusteringEnabled() {
        return false;
    }

    @Override
    public final void onMapResumed() {
    }


    @Override
    public final BaseMapFragment.MapAsyncTask createLoadTask(RegionBounds regionBounds, boolean loadLocation, boolean loadPoi, boolean force, boolean allTasks) {
        return null;
    }

    @Override
    public void setupViewsFromView(View rootView) {
        super.setupViewsFromView(rootView);

        // Each filter row gets a FilterSelectListener, which saves the tapped filter before
        // reloading, and this fragment as its second callback.
        BaseMapFilterFragment.populateFilters((ViewGroup) rootView.findViewById(R.id.filterContentLL), new FilterSelectListener(this)
                , this);
    }


    @Override
    public final void onFilterChanged(boolean filterNearby, boolean filterStoriesAndPhotos, boolean filterLocalActivities, boolean filterSightsAndLandmarks) {
        startLoading();
    }

    @Override
    public final void onPointSelected(org.mapsforge.a.a.a_2 mapPosition) {
        startLoading();
    }


    @Override
    public final void setupMap() {
        super.setupMap();

        // If either the view or the GoogleMap is missing, setup stops before the custom info
        // window adapter is set.
        if (mapView == null) {
            return;
        }
        final GoogleMap googleMap = ((GoogleMtripMap) mapView).googleMap;
        if (googleMap == null) {
            return;
        }
        googleMap.setInfoWindowAdapter(createInfoWindowAdapter());
    }

    @Override
    public boolean isMapInitialized() {
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Once cache is set to null, any later use in this fragment must check for null.
        if (cache != null) {
            cache.clear();
            cache = null;
        }
    }

}
