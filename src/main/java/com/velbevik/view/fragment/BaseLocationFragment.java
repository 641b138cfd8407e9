package com.velbevik.view.fragment;

import android.content.Context;

import androidx.annotation.NonNull;

import com.velbevik.tools.AppPreferences;

/**
 * Base of the map fragments: screens that follow the user's position (requestLocation, with the
 * answers in onLocationFound and onLocationChanged). preferences is the app's settings, where the
 * maps keep their positions; it is set while the fragment is attached.
 */
public class BaseLocationFragment extends BaseMtripFragment {

    public AppPreferences preferences;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        preferences = AppPreferences.getInstance(context.getApplicationContext());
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
