package com.velbevik.view.fragment.map;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.Poi;
import com.velbevik.guide.Trip;
import com.velbevik.location.LocationCache;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.ToastUtils;
import com.runawaytrips.guides.alicante.R;

import java.util.ArrayList;

/**
 * Directions to a place: the user picks the start point (the user's position, a point set on a
 * map, or the trip's accommodation when the trip has one, or the start place given). The place is kept as the route's
 * end, and the start goes back to the screen that opened the dialog as request 645 with RESULT_OK
 * and start_lat/start_lon, which opens the route.
 */
public class StartPointDialog extends DialogFragment {

    /** The start-point choice for directions to poiId, shown in the fragment manager of the screen that takes the result. */
    public static void show(int poiId, int startPoiId, String title, boolean tripHasPoi, FragmentManager fragmentManager) {
        Bundle args = new Bundle();
        args.putInt("ID_POI_KEY", poiId);
        args.putInt("start_poi", startPoiId);
        args.putString("title_key", title);
        args.putBoolean("trip_has_poi", tripHasPoi);
        StartPointDialog dialog = new StartPointDialog();
        dialog.setArguments(args);
        dialog.show(fragmentManager, StartPointDialog.class.getName());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = requireArguments();
        final ArrayList<String> labels = new ArrayList<>();
        final ArrayList<Integer> starts = new ArrayList<>();
        labels.add("My position");
        starts.add(-1);
        labels.add(getString(R.string.Location_on_Map));
        starts.add(0);
        int accommodation = args.getBoolean("trip_has_poi") ? Trip.findFirstPoiId(DatabaseHelper.getInstance(getContext())) : -1;
        for (int poiId : new int[]{args.getInt("start_poi", -1), accommodation}) {
            Poi place = poiId > 0 ? Poi.findById(poiId, DatabaseHelper.getInstance(getContext())) : null;
            if (place != null && !starts.contains(poiId)) {
                labels.add(place.name);
                starts.add(poiId);
            }
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(args.getString("title_key"))
                .setItems(labels.toArray(new String[0]), (dialog, which) -> pick(starts.get(which)))
                .create();
    }

    private void pick(int startPoiId) {
        double latitude;
        double longitude;
        if (startPoiId == 0) {
            pickOnMap();
            return;
        }
        if (startPoiId > 0) {
            Poi place = Poi.findById(startPoiId, DatabaseHelper.getInstance(getContext()));
            latitude = place.getLatitude();
            longitude = place.getLongitude();
        } else {
            Location location = LocationCache.getInstance().getFreshLocation();
            if (location == null) {
                ToastUtils.show(getString(R.string.Your_position_could_not_be_found), getActivity());
                return;
            }
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
        AppPreferences.setEndPoiId(requireArguments().getInt("ID_POI_KEY"), getContext());
        Intent data = new Intent();
        data.putExtra("start_lat", latitude);
        data.putExtra("start_lon", longitude);
        Fragment target = getParentFragment();
        if (target != null) {
            target.onActivityResult(645, Activity.RESULT_OK, data);
        }
    }

    /**
     * The start set on a map around the place, which the screen that opened the dialog hears of
     * as a picked position (GpsPositionPickerFragment.PositionListener).
     */
    private void pickOnMap() {
        Fragment target = getParentFragment();
        Poi place = Poi.findById(requireArguments().getInt("ID_POI_KEY"), DatabaseHelper.getInstance(getContext()));
        if (target == null || place == null) {
            return;
        }
        AppPreferences.setEndPoiId(requireArguments().getInt("ID_POI_KEY"), getContext());
        Bundle args = new Bundle();
        args.putDouble("center_latitude_key", place.getLatitude());
        args.putDouble("center_longitude_key", place.getLongitude());
        args.putInt("com.velbevik.osm.views.zoom", 15);
        GpsPositionPickerFragment picker = new GpsPositionPickerFragment();
        picker.setArguments(args);
        picker.show(target.getChildFragmentManager(), GpsPositionPickerFragment.class.getName());
    }
}
