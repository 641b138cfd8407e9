/*
 * A dialog for picking a position on a map, with back and set buttons. It hosts a
 * WaitingGPSFragment and a MapLocateFragment through a single child transaction. confirmPosition
 * reads the map fragment's center and dismisses the dialog. GPS status changes are forwarded to
 * the map child found under CURRENT_FRAGMENT_MAP. The parent fragment, else the activity, hears of
 * the position through PositionListener.
 */
package com.velbevik.view.fragment.map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.tools.AppSettings;
import com.velbevik.view.fragment.WaitingGPSFragment;
import com.velbevik.view.fragment.map.trip.MapLocateFragment;
import com.runawaytrips.guides.alicante.R;

public class GpsPositionPickerFragment extends BaseMapDialogFragment {

    public interface PositionListener {

        /**
         * The position the user set on the map.
         */
        void onPositionPicked(double latitude, double longitude);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.get_position_from_map_fragment, container, false);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final FragmentTransaction transaction;
        view.findViewById(R.id.backBtn).setOnClickListener(new BackClickListener(this));

        // get GPS position
        final FragmentManager manager = getChildFragmentManager();
        transaction = manager.beginTransaction();
        // The GPS child is tagged with WaitingGPSFragment's class string, so a restored instance
        // is found and reused.
        Fragment fragment = manager.findFragmentByTag(WaitingGPSFragment.class.toString());
        if (fragment == null) {
            fragment = new WaitingGPSFragment();
        }
        // Both children share one transaction, so their add or show calls take effect together with the
        // single commit at the end.
        if (!fragment.isAdded()) {
            transaction.add(R.id.gps_fragment_container, fragment, WaitingGPSFragment.class.toString());
        } else {
            transaction.show(fragment);
        }

        // initialize the map fragment
        BaseMapFragment mapFragment = (BaseMapFragment) manager.findFragmentByTag("CURRENT_FRAGMENT_MAP");
        // A new map fragment receives this dialog's own arguments; a restored one keeps its
        // existing arguments.
        if (mapFragment == null) {
            getContext();
            AppSettings.get();
            mapFragment = new MapLocateFragment();
            mapFragment.setArguments(getArguments());
        }
        if (!mapFragment.isAdded()) {
            transaction.add(R.id.map_fragment_container, mapFragment, "CURRENT_FRAGMENT_MAP");
        } else {
            transaction.show(mapFragment);
        }
        view.findViewById(R.id.setBtn).setOnClickListener(new SetClickListener(this));
        // Unlike ItineraryMapDialogFragment, executePendingTransactions on the child manager is not called afterwards.
        transaction.commit();
    }

    @Override
    public final void onGpsStatusChanged(int status) {
        final FragmentManager manager = getChildFragmentManager();
        Fragment mapFragment = manager.findFragmentByTag("CURRENT_FRAGMENT_MAP");
        if (mapFragment instanceof BaseMapFragment) {
            ((BaseMapFragment) mapFragment).onGpsStatusChanged(status);
        }
    }

    // Reads the map center and closes the dialog
    static void confirmPosition(GpsPositionPickerFragment fragment) {
        // The cast assumes that whatever is registered under CURRENT_FRAGMENT_MAP is a
        // BaseMapFragment.
        final BaseMapFragment mapFragment = (BaseMapFragment) fragment.getChildFragmentManager()
                .findFragmentByTag("CURRENT_FRAGMENT_MAP");
        if (mapFragment != null) {
            final org.mapsforge.a.a.a_2 center = mapFragment.getMapCenter();
            // The dialog stays open when the map fragment is missing or has no mapView, since
            // getMapCenter then returns null.
            if (center != null) {
                if (fragment.getParentFragment() instanceof PositionListener) {
                    ((PositionListener) fragment.getParentFragment()).onPositionPicked(
                    center.getLatitude(),
                    center.getLongitude());
                } else if (fragment.getActivity() instanceof PositionListener) {
                    ((PositionListener) fragment.getActivity()).onPositionPicked(
                    center.getLatitude(),
                    center.getLongitude());
                }
                // Dismissed once a center has been read, whether or not a PositionListener was
                // found.
                fragment.dismiss();
            }
        }
    }


}
