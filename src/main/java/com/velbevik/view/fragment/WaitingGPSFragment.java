/*
 * The fragment listens for GPS fixes only between onResume and onPause: resuming calls
 * startWaiting and pausing calls stopWaiting. The status field starts at -1, and every change to
 * it goes through setStatus. setStatus shows or hides the banner and reports the new value to the
 * host. The first fix removes the location updates, so later positions are ignored until the next
 * startWaiting. Subclasses can swap the layout and text colours through getLayoutId,
 * useCustomColors and getTextColors.
 */
package com.velbevik.view.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velbevik.tools.PermissionUtils;
import com.runawaytrips.guides.alicante.R;

/**
 * Small banner that waits for a GPS fix and tells its host (parent fragment or activity) whether
 * the GPS is off, still searching or fixed. Tapping it opens the location settings while the GPS
 * is off, otherwise it asks for a fix again.
 */
public class WaitingGPSFragment extends BaseMtripFragment implements LocationListener {

    /**
     * Both a parent fragment and the activity may implement this, but setStatus checks the parent
     * fragment first, so then only the parent hears.
     */
    public interface GpsCallback {

        /**
         * Receives GPS_DISABLED, GPS_SEARCHING or GPS_FIXED, and only when the value differs from
         * the last one reported.
         */
        void onGpsStatusChanged(int status);
    }

    public static final int GPS_DISABLED = 0;
    public static final int GPS_SEARCHING = 1;
    public static final int GPS_FIXED = 2;

    /**
     * -1 matches none of the constants, so the first setStatus after creation always reports, even
     * GPS_DISABLED (0).
     */
    private int status = -1;

    protected int getLayoutId() {
        return R.layout.gps_waiting_navigation_text_medium_white;
    }

    /**
     * The colours are applied only when this returns true and getTextColors is non-null; with the
     * base values the layout keeps its own colours.
     */
    protected boolean useCustomColors() {
        return false;
    }

    public ColorStateList getTextColors() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (useCustomColors() && getTextColors() != null) {
            applyTextColors(view, getTextColors());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume checks the provider and permission again, so coming back from the settings
        // screen with GPS on moves the banner to searching.
        startWaiting();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopWaiting();
    }

    @Override
    public final void onLocationChanged(Location location) {
        // A single fix is enough: the updates are removed before GPS_FIXED is reported, which also
        // hides the banner.
        stopWaiting();
        setStatus(GPS_FIXED);
    }

    @Override
    public final void onProviderEnabled(String provider) {
        startWaiting();
    }

    @Override
    public final void onProviderDisabled(String provider) {
        // The click target is swapped too, so a tap now gets the listener used for the disabled
        // state.
        setStatus(GPS_DISABLED);
        updateClickTarget();
    }

    @Override
    public final void onStatusChanged(String provider, int providerStatus, Bundle extras) {
    }

    // Starts listening for a fix, or reports the GPS as off
    @SuppressLint("MissingPermission")
    private void startWaiting() {
        final Context context = getContext();
        if (context == null) {
            return;
        }
        final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A missing LocationManager, the GPS provider being off and a missing permission all give
        // GPS_DISABLED, so the host cannot tell these cases apart.
        if (manager == null || !manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || !PermissionUtils.hasPermission(context)) {
            setStatus(GPS_DISABLED);
        } else {
            setStatus(GPS_SEARCHING);
            // Asks for fixes at most every 1000 ms with no minimum distance; each fix arrives in
            // onLocationChanged.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, this);
        }
        // Runs after setStatus because the listener chosen depends on the status just set.
        updateClickTarget();
    }

    private void stopWaiting() {
        final Context context = getContext();
        final LocationManager manager = context == null ? null : (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager != null) {
            manager.removeUpdates(this);
        }
    }

    private void updateClickTarget() {
        final View view = getView();
        if (view == null) {
            return;
        }
        // Only GPS_DISABLED gets the listener that also carries the context; searching and fixed
        // share the other one.
        if (status == GPS_DISABLED) {
            view.setOnClickListener(new WaitingGpsContextClickListener(this, getContext()));
        } else {
            view.setOnClickListener(new WaitingGpsClickListener(this));
        }
    }

    private void setStatus(int newStatus) {
        // A repeated status is ignored, so the host is told and the visibility is set once per
        // change.
        if (status == newStatus) {
            return;
        }
        status = newStatus;
        final View view = getView();
        if (view != null) {
            // Only a fix hides the banner; disabled and searching keep it visible.
            view.setVisibility(newStatus == GPS_FIXED ? View.GONE : View.VISIBLE);
        }
        if (getParentFragment() instanceof GpsCallback) {
            ((GpsCallback) getParentFragment()).onGpsStatusChanged(newStatus);
        } else if (getActivity() instanceof GpsCallback) {
            ((GpsCallback) getActivity()).onGpsStatusChanged(newStatus);
        }
    }

    /**
     * Walks the view tree depth first; every TextView, including its subclasses, gets the colours,
     * and other leaf views are skipped.
     */
    private static void applyTextColors(View view, ColorStateList colors) {
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(colors);
        } else if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyTextColors(group.getChildAt(i), colors);
            }
        }
    }

    // Tap while searching: ask for a fix again
    static void restartWaiting(WaitingGPSFragment owner) {
        // Removing the updates first means the provider and permission check and the status are
        // redone from scratch.
        owner.stopWaiting();
        owner.startWaiting();
    }

    // Tap while the GPS is off: open the location settings
    static void openLocationSettings(WaitingGPSFragment owner, Context context) {
        // A null context, as when the fragment is detached, makes the tap do nothing.
        if (context != null) {
            context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
    }
}
