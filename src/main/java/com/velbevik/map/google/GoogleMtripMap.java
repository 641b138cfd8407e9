package com.velbevik.map.google;

import android.annotation.SuppressLint;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.velbevik.map.IMap;
import com.velbevik.osm.bounds.RegionBounds;
import com.velbevik.tools.PermissionUtils;

import java.util.ArrayList;

/**
 * The Google map fragment seen through the app's map interface. googleMap is null until the map is
 * ready; callbacks added before that run once it is. Camera moves and markers asked for before the
 * map is ready are dropped, as the callers only draw from their ready callbacks.
 */
public class GoogleMtripMap extends SupportMapFragment implements IMap, OnMapReadyCallback {

    public GoogleMap googleMap;
    /** The region last shown; the map fragments fit the camera and query POIs with it. */
    public RegionBounds regionBounds;

    private final ArrayList<OnMapReadyCallback> readyCallbacks = new ArrayList<>();
    private boolean myLocationEnabled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        setEnableMyLocation(myLocationEnabled);
        final ArrayList<OnMapReadyCallback> callbacks = new ArrayList<>(readyCallbacks);
        readyCallbacks.clear();
        for (OnMapReadyCallback callback : callbacks) {
            callback.onMapReady(map);
        }
    }

    /**
     * Runs the callback now when the map is ready, otherwise as soon as it is.
     */
    public void addMapReadyCallback(OnMapReadyCallback callback) {
        if (googleMap != null) {
            callback.onMapReady(googleMap);
        } else {
            readyCallbacks.add(callback);
        }
    }

    public Marker addMarker(MarkerOptions options) {
        return googleMap == null ? null : googleMap.addMarker(options);
    }

    public Polyline addPolyline(PolylineOptions options) {
        return googleMap == null ? null : googleMap.addPolyline(options);
    }

    public void moveCamera(CameraUpdate update) {
        if (googleMap != null) {
            googleMap.moveCamera(update);
        }
    }

    public void animateCamera(CameraUpdate update) {
        if (googleMap != null) {
            googleMap.animateCamera(update);
        }
    }

    /**
     * The camera target and its zoom truncated to a whole level; null before the map is ready.
     */
    public org.mapsforge.a.a.b_2 getMapPosition() {
        if (googleMap == null) {
            return null;
        }
        final CameraPosition camera = googleMap.getCameraPosition();
        return new org.mapsforge.a.a.b_2(new org.mapsforge.a.a.a_2(camera.target), (byte) camera.zoom);
    }

    //
    // IMap
    //

    /**
     * Keeps the region; with moveTo the camera is fitted to it.
     */
    @Override
    public void showRegion(RegionBounds region, boolean moveTo, boolean refresh) {
        regionBounds = region;
        if (region != null && moveTo && googleMap != null) {
            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(region.toLatLngBounds(), 0));
        }
    }

    /**
     * The blue dot needs the fine location permission; without it the layer stays off.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void setEnableMyLocation(boolean enable) {
        myLocationEnabled = enable;
        if (googleMap != null && getContext() != null
                && (!enable || PermissionUtils.hasPermission(getContext()))) {
            googleMap.setMyLocationEnabled(enable);
        }
    }

    /**
     * The Google map draws its own location; with center the camera moves onto it.
     */
    @Override
    public void updateLocation(Location location, boolean center) {
        if (location != null && center) {
            moveCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
        }
    }

    @Override
    public byte getZoomLevel() {
        return googleMap == null ? 0 : (byte) googleMap.getCameraPosition().zoom;
    }

    @Override
    public void centerOn(Location location, byte zoom) {
        moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), zoom));
    }

    @Override
    public org.mapsforge.a.a.a_2 getCenterPoint() {
        return googleMap == null ? null : new org.mapsforge.a.a.a_2(googleMap.getCameraPosition().target);
    }

    /**
     * The fragment follows its host's lifecycle itself.
     */
    @Override
    public void resume() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void destroy() {
        readyCallbacks.clear();
        googleMap = null;
    }
}
