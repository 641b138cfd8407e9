/*
 * Shows a full-screen dialog whose map is centred on one coordinate at zoom 15, with an optional
 * marker and the user's location layer. show stores every option in the arguments and clears any
 * dialog under the same tag. onViewCreated attaches the map child, or reuses it after recreation,
 * and asks it for the map asynchronously. onMapReady then reads the arguments back to build the
 * marker and move the camera.
 */
package com.velbevik.view.fragment.map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.base.BaseDialogFragment;
import com.runawaytrips.guides.alicante.R;

/**
 * Full-screen dialog with a map centred on one place, marked with its name.
 */
public class LocationMapDialog extends BaseDialogFragment implements OnMapReadyCallback {

    /**
     * The map child is found again under this tag after the dialog is recreated.
     */
    private static final String TAG_MAP = "CURRENT_FRAGMENT_MAP";
    private static final float ZOOM = 15f;

    /**
     * withMarker marks the place; showMyLocation also shows the user's position (when location is
     * permitted). type is the kind of place, shown under its name on the marker.
     */
    public static void show(double latitude, double longitude, String name, boolean withMarker, boolean showMyLocation,
                            String type, FragmentManager fragmentManager) {
        // The tag is the class's toString, "class " followed by the fully qualified name, and the
        // same value has to reach both dismissExisting and show so that a second call replaces the
        // first dialog.
        final String tag = LocationMapDialog.class.toString();
        dismissExisting(fragmentManager, tag);
        LocationMapDialog dialog = new LocationMapDialog();
        dialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle args = new Bundle();
        // These keys must match the ones onMapReady reads, or the map falls back to the Bundle
        // defaults.
        args.putDouble("latitude", latitude);
        args.putDouble("longitude", longitude);
        args.putString("name", name);
        args.putBoolean("with_marker", withMarker);
        args.putBoolean("show_my_location", showMyLocation);
        args.putString("type", type);
        dialog.setArguments(args);
        dialog.show(fragmentManager, tag);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.location_map_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Looking the child up first keeps a single map after recreation, whereas adding one every
        // time would stack a second map in the container.
        SupportMapFragment map = (SupportMapFragment) getChildFragmentManager().findFragmentByTag(TAG_MAP);
        if (map == null) {
            map = SupportMapFragment.newInstance();
            getChildFragmentManager().beginTransaction().add(R.id.map_fragment_container, map, TAG_MAP).commit();
        }
        // Called for both new and restored maps, so onMapReady runs in either case once the map is
        // ready.
        map.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map can become ready after the host activity is gone, and in that case nothing is
        // drawn.
        if (isActivityGone()) {
            return;
        }
        Bundle args = getArguments();
        LatLng position = new LatLng(args.getDouble("latitude"), args.getDouble("longitude"));
        if (args.getBoolean("with_marker")) {
            MarkerOptions marker = new MarkerOptions().position(position);
            // An empty or absent name or type leaves out the title or snippet, and a marker with
            // neither still appears at the position.
            if (!StringUtils.isEmpty(args.getString("name"))) {
                marker.title(args.getString("name"));
            }
            if (!StringUtils.isEmpty(args.getString("type"))) {
                marker.snippet(args.getString("type"));
            }
            googleMap.addMarker(marker);
        }
        if (args.getBoolean("show_my_location")) {
            // setMyLocationEnabled throws SecurityException when location permission is missing,
            // so this option is only a request.
            try {
                googleMap.setMyLocationEnabled(true);
            } catch (SecurityException e) {
                // Without the location permission the map shows the place alone.
            }
        }
        // The camera moves without animation whatever the marker and location options are.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, ZOOM));
    }
}
