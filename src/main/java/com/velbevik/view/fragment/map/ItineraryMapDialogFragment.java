/*
 * Shows a full-screen dialog whose body is a safety map (SafetyPoiMapFragment with Google Play services
 * online, else SafetyPoiFragment). show replaces any dialog
 * already open under this class's tag and passes the excursion id and safety score as arguments.
 * onViewCreated attaches the map child under CURRENT_FRAGMENT_MAP with those same arguments, and
 * GPS status changes are forwarded to it.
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
import com.velbevik.tools.CursorUtils;
import com.velbevik.view.fragment.base.BaseDialogFragment;
import com.velbevik.view.fragment.map.filter.SafetyPoiFragment;
import com.velbevik.view.fragment.map.googlemap.SafetyPoiMapFragment;
import com.runawaytrips.guides.alicante.R;

public class ItineraryMapDialogFragment extends BaseMapDialogFragment {

    public static void show(int excursionId, int safetyScore, final FragmentManager manager) {
        final String tag = ItineraryMapDialogFragment.class.toString();
        // Dismissing first keeps at most one instance open under this tag.
        BaseDialogFragment.dismissExisting(manager, tag);
        // setup dialog
        final ItineraryMapDialogFragment dialog = new ItineraryMapDialogFragment();
        dialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        final Bundle args = new Bundle();
        args.putInt("ID_POI_KEY", excursionId);
        args.putInt("ID_SAFETY_SCORE", safetyScore);
        dialog.setArguments(args);
        dialog.show(manager, tag);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.cruise_itinerary_map_dialog, container);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final FragmentManager manager = getChildFragmentManager();
        final FragmentTransaction transaction = manager.beginTransaction();
        // initialize the map fragment
        Fragment fragment = manager
                .findFragmentByTag("CURRENT_FRAGMENT_MAP");
        // A child restored under the tag is reused with its existing arguments; only a new one
        // receives this dialog's ID_POI_KEY and ID_SAFETY_SCORE bundle.
        if (fragment == null) {
            // The Google map shows the scores where Google Play services are present and the
            // network is up, else the Skobbler one.
            AppSettings.getInstance(getContext());
            fragment = AppSettings.useGooglePlayServices() && CursorUtils.isOnline(getContext())
                    ? new SafetyPoiMapFragment() : new SafetyPoiFragment();
            fragment.setArguments(getArguments());
        }
        // An unadded child goes through a with the container id and tag, and an added one through
        // c.
        if (!fragment.isAdded()) {
            transaction.add(R.id.map_fragment_container, fragment, "CURRENT_FRAGMENT_MAP");
        } else {
            transaction.show(fragment);
        }
        transaction.commit();
        manager.executePendingTransactions();
    }

    @Override
    public final void onGpsStatusChanged(int status) {
        final FragmentManager manager = getChildFragmentManager();
        Fragment mapFragment = manager.findFragmentByTag("CURRENT_FRAGMENT_MAP");
        // instanceof is false for null, so nothing happens before the child exists or when it is
        // not a BaseMapFragment.
        if (mapFragment instanceof BaseMapFragment) {
            ((BaseMapFragment) mapFragment).onGpsStatusChanged(status);
        }
    }
}
