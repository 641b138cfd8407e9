package com.velbevik.view.fragment;

import android.content.Context;
import android.location.Location;

import androidx.annotation.NonNull;

import com.velbevik.dao.services.location.LocationService;
import com.velbevik.dao.services.location.LocationService2;
import com.velbevik.tools.AppSettings2;
import com.velbevik.view.BaseMainMtripActivity;

/**
 * A fragment that asks for the user's position (the map screens). requestLocation runs a search
 * through LocationService2; each fix of a continuous search arrives in onLocationChanged, and the
 * search's answer in onLocationReceived. preferences is the app's settings, kept while attached.
 */
public class BaseLocationFragment extends BaseMtripFragment {

    public AppSettings2 preferences;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        preferences = AppSettings2.getInstance(context.getApplicationContext());
    }

    /**
     * Starts a position search for requestCode; fine also uses GPS, continuous keeps reporting
     * each fix through onLocationChanged until the search ends.
     */
    public final void requestLocation(final int requestCode, boolean fine, boolean continuous) {
        if (!(getActivity() instanceof BaseMainMtripActivity)) {
            return;
        }
        LocationService2.requestLocation(requestCode, fine, continuous, true, true, new LocationService.Callback() {
            @Override
            public void onLocationChanged(Location location) {
                if (!isActivityGone()) {
                    BaseLocationFragment.this.onLocationChanged(requestCode, location);
                }
            }

            @Override
            public void onSearchStarted() {
            }

            @Override
            public void onSearchFinished() {
            }

            @Override
            public void onSuccess(Object value) {
                if (!isActivityGone()) {
                    onLocationReceived(requestCode, (Location) value);
                }
            }
        }, (BaseMainMtripActivity) getActivity());
    }

    /**
     * The position found by the search for requestCode.
     */
    public void onLocationReceived(int requestCode, Location location) {
    }

    /**
     * True when this fragment shows a map (map fragments answer true).
     */
    public boolean isMapFragment() {
        return false;
    }

    /**
     * The map filters were reset; map fragments show the guide's region again.
     */
    public void onFilterReset() {
    }
}
