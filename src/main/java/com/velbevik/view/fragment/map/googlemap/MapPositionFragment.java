/*
 * Shows one position taken from the fragment arguments. The camera goes to center_latitude_key and
 * center_longitude_key. When show_indication_marker is true, a star-colored symbol marker is also
 * added there. moveCameraToStart uses zoom 17 and zoomToData uses zoom 14; both skip the move when
 * either coordinate is the -500 default. No data is loaded: the background step returns an empty
 * array and the result step does nothing.
 */
package com.velbevik.view.fragment.map.googlemap;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.velbevik.map.google.GoogleMtripMap;
import com.velbevik.osm.bounds.RegionBounds;
import com.velbevik.osm.views.marker.MarkerViewFactory;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.FontUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ToastUtils;
import com.velbevik.view.fragment.map.BaseMapFragment.MapAsyncTask;
import com.runawaytrips.guides.alicante.R;

public class MapPositionFragment extends MarkerMapFragment {

    @Override
    public boolean isMapInitialized() {
        return true;
    }

    @Override
    public int getLayoutId() {
        return R.layout.map_view_google;
    }

    @Override
    public String getScreenName() {
        return "Map-G-Locate-Position";
    }

    @Override
    public void onMapUpdate() {
        try {
            Bundle args = getArguments();
            if (args == null) {
                return;
            }
            // getBoolean returns false for a missing key, so without the flag no marker is added.
            boolean indicationMarker = args.getBoolean("show_indication_marker");
            if (indicationMarker) {
                Context context = getContext();
                BitmapDescriptor icon;
                // The translated speed text is the symbol only when NETWORK_3G_PING_SPEED_ID2 is
                // true and NETWORK_3G_PING_SPEED_ID is non-empty; otherwise the fixed symbol "6"
                // is drawn.
                if (args.getBoolean("NETWORK_3G_PING_SPEED_ID2") && !StringUtils.isEmpty(args.getString("NETWORK_3G_PING_SPEED_ID"))) {
                    View viewWithSpeed = MarkerViewFactory.createSymbolViewWithColor(ContextCompat.getColor(context, R.color.starColor), ToastUtils.translateKey(args.getString("NETWORK_3G_PING_SPEED_ID")), FontUtils.getTypeface(context), context);
                    icon = BitmapDescriptorFactory.fromBitmap(drawableToBitmap(viewWithSpeed));
                } else {
                    View view = MarkerViewFactory.createSymbolViewWithColor(ContextCompat.getColor(context, R.color.starColor), "6", FontUtils.getTypeface(context), context);
                    icon = BitmapDescriptorFactory.fromBitmap(drawableToBitmap(view));
                }
                double latitude = args.getDouble("center_latitude_key", -500);
                double longitude = args.getDouble("center_longitude_key", -500);
                LatLng latLng = new LatLng(latitude, longitude);
                MarkerOptions options = new MarkerOptions().position(latLng).icon(icon).title(StringUtils.nullToEmpty(args.getString("title_key")));
                GoogleMap googleMap = ((GoogleMtripMap) mapView).googleMap;
                // The marker goes straight onto the GoogleMap instead of through the cluster
                // manager.
                googleMap.addMarker(options);
            }
        } catch (Exception ignored) {
            // Any failure while building or adding the marker is logged, and the map is left
            // without the marker.
            ErrorLogger.log(ignored, false);
        }
    }

    @Override
    public void setupMap() {
        super.setupMap();
    }

    @Override
    public void moveCameraToStart() {
        Bundle args = getArguments();
        if(args ==null){
            return;
        }
        double latitude = args.getDouble("center_latitude_key", -500);
        double longitude = args.getDouble("center_longitude_key", -500);
        // Both coordinates must differ from the -500 default, which getDouble returns when a key
        // is missing.
        if (latitude != -500 && longitude != -500) {
            ((GoogleMtripMap) mapView).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude,longitude), 17));
        }
    }
    @Override
    public void zoomToData(int maxZoom) {
        Bundle args = getArguments();
        if(args ==null){
            return;
        }
        double latitude = args.getDouble("center_latitude_key", -500);
        double longitude = args.getDouble("center_longitude_key", -500);
        if (latitude != -500 && longitude != -500) {
            ((GoogleMtripMap) mapView).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude,longitude), 14));
        }
    }

    @Override
    protected void onLoadFailed() {
    }

    @Override
    public MapAsyncTask createLoadTask(RegionBounds region, boolean sticky, boolean network, boolean work, boolean map) {
        return null;
    }

    @Override
    protected Object[] loadDataInBackground() {
         return new Object[0];
    }

    @Override
    protected void onDataLoaded(Object[] data) {
    }

}
