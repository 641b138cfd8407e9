/*
 * Moves the camera to a single coordinate pair and shows no markers. isMapInitialized reads the
 * center coordinates from the LocateOnMapActivity intent extras when there are any, otherwise from
 * the fragment arguments. onMapUpdate then moves the camera there at zoom 17. setupMap starts a
 * load whose background step returns an empty array and whose result step does nothing, and marker
 * taps are consumed.
 */
package com.velbevik.view.fragment.map.googlemap;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.velbevik.map.google.GoogleMtripMap;
import com.velbevik.osm.bounds.RegionBounds;
import com.velbevik.view.fragment.map.BaseMapFragment.MapAsyncTask;
import com.velbevik.view.map.LocateOnMapActivity;
import com.runawaytrips.guides.alicante.R;

// Map centered on the coordinates passed by the activity or the arguments
public class LocateMapFragment extends MarkerMapFragment {
    /**
     * -500.0 marks an unset coordinate; it is outside every valid latitude and longitude, so
     * onMapUpdate can tell it apart from a real position.
     */
    protected double centerLatitude = -500.0;
    protected double centerLongitude = -500.0;

    @Override
    public boolean isMapInitialized() {
        FragmentActivity activity = getActivity();
        if (activity instanceof LocateOnMapActivity) {
            Intent intent = activity.getIntent();
            if (intent != null) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    // Intent extras take precedence; when they are present, the fragment arguments
                    // are never read.
                    return readCenterArguments(extras);
                }
            }
        }
        Bundle arguments = getArguments();
        return readCenterArguments(arguments);
    }

    private boolean readCenterArguments(Bundle bundle) {
        if (bundle != null) {
            centerLatitude = bundle.getDouble("center_latitude_key", -500.0);
            centerLongitude = bundle.getDouble("center_longitude_key", -500.0);
        }
        // Always returns true; with a null bundle the fields keep their previous values.
        return true;
    }

    @Override
    public int getLayoutId() {
        return R.layout.map_view_google;
    }

    @Override
    public String getScreenName() {
        return "Map-G-Locate";
    }

    @Override
    public void onMapUpdate() {
        // If either coordinate is unset, the camera stays where it is.
        if (centerLatitude == -500.0 || centerLongitude == -500.0) {
            return;
        }
        ((GoogleMtripMap) mapView).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(centerLatitude, centerLongitude), 17));
    }

    @Override
    public void setupMap() {
        super.setupMap();
        startLoading();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning true consumes the tap, so the map skips its default centering and info window.
        return true;
    }

    @Override
    protected void onLoadFailed() {
    }

    @Override
    protected Object[] loadDataInBackground() {
        return new Object[0];
    }

    @Override
    public MapAsyncTask createLoadTask(RegionBounds region, boolean sticky, boolean network, boolean work, boolean map) {
        return null;
    }

    @Override
    protected void onDataLoaded(Object[] data) {
    }

    @Override
    public void moveCameraToStart() {
    }

}
