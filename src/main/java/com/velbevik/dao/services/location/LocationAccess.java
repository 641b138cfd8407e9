package com.velbevik.dao.services.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.provider.Settings;

import androidx.fragment.app.Fragment;

import com.velbevik.offline.location.LocationRequestManager;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.BaseMainMtripActivity;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.base.ConfirmDialog;
import com.runawaytrips.guides.alicante.R;

/**
 * What screens and fragments ask of the location: one position for a request id, whether a new fix
 * moved far enough to matter, and having location switched on.
 */
public final class LocationAccess {

    // A fix closer than this to the previous one does not change what the screens show.
    private static final float SIGNIFICANT_DISTANCE_M = 50f;

    private static final LocationAccess INSTANCE = new LocationAccess();

    private LocationAccess() {
    }

    /**
     * The service for the fragment's app, or null while the fragment is not attached.
     */
    public static LocationAccess getInstance(Fragment fragment) {
        return fragment != null && fragment.getContext() != null ? INSTANCE : null;
    }

    /**
     * Looks up the position for reqId and reports it to callback: onSearchStarted, the fix through
     * onSuccess (with continuous, each one through onLocationChanged first), then onSearchFinished.
     * fine also uses GPS; askPermission asks for a missing permission; showDialog offers the
     * location settings when location is off. Refused or switched off, the search ends without
     * onSuccess.
     */
    public static void requestLocation(int reqId, boolean fine, boolean continuous, boolean askPermission, boolean showDialog,
                                       LocationService.Callback callback, BaseMainMtripActivity activity) {
        LocationRequestManager.getInstance().request(reqId, fine, continuous, askPermission, showDialog, callback, activity);
    }

    /**
     * True when newLocation should refresh what the fragment shows: the first fix, one that moved
     * at least 50 m (or more than the old fix's uncertainty), or a much more precise one.
     */
    public static boolean isSignificantChange(Location oldLocation, Location newLocation, Fragment fragment) {
        if (newLocation == null || fragment == null || !fragment.isAdded()) {
            return false;
        }
        if (oldLocation == null) {
            return true;
        }
        float distance = oldLocation.distanceTo(newLocation);
        float threshold = Math.max(SIGNIFICANT_DISTANCE_M, oldLocation.hasAccuracy() ? oldLocation.getAccuracy() : 0f);
        if (distance >= threshold) {
            return true;
        }
        return newLocation.hasAccuracy() && oldLocation.hasAccuracy()
                && newLocation.getAccuracy() * 2 < oldLocation.getAccuracy();
    }

    /**
     * Why the app asks for the location in the background.
     */
    public static String getRationale(Fragment fragment) {
        return fragment.getString(R.string._STRING__collects_location_data_in_the_background_to_display_the_real_time_risk_alerts_and_personalized_assistance_notification_features__even_when_the_app_is_closed_and_not_in_use__,
                fragment.getString(R.string.app_icone_name));
    }

    /**
     * Has location switched on for the fragment. When it is on already, the fragment hears so at
     * once through onRequestGranted. When it is off, showDialog first asks in a dialog
     * whose "Settings" answer opens the location settings (through SetupHelper); without it the
     * settings open at once. Back from them, the fragment's onActivityResult gets requestCode.
     */
    public static void requestLocationEnabled(int requestCode, boolean showDialog, BaseMtripFragment fragment) {
        Context context = fragment.getContext();
        if (context == null) {
            return;
        }
        if (LocationService.isEnabled(context, true)) {
            fragment.onRequestGranted(requestCode);
            return;
        }
        if (showDialog) {
            // The settings action travels as the dialog's data; "Settings" is the alternative
            // answer, which the fragment hands to SetupHelper.
            ConfirmDialog.show(requestCode, ViewUtils.getCancelLabel(context), context.getString(R.string.Settings),
                    context.getString(R.string.Enable_location_tracking), Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                    true, fragment.getChildFragmentManager());
        } else {
            fragment.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
        }
    }
}
