package com.velbevik.offline.setup;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.velbevik.database.DatabaseHelper;
import com.velbevik.offline.location.LocationRequestManager;
import com.velbevik.offline.permissions.LocationPermissions;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.BaseMainMtripActivity;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.base.ConfirmDialog;
import com.runawaytrips.guides.alicante.R;

/**
 * The app's setup steps. prepare brings the stored data up to the installed version once (database
 * first, then the migration steps). The other calls carry the permission and settings dialogs that
 * the location needs: a refused permission offers the app's settings page, and a dialog whose data
 * is a settings action opens that page when answered.
 */
public final class SetupHelper {

    private SetupHelper() {
    }

    /**
     * First run and migrations, before voyage data is written. Safe on a background thread; each
     * step runs once and leaves its marker in the settings.
     */
    public static synchronized void prepare(Context context) {
        Context app = context.getApplicationContext();
        boolean firstLaunch = AppPreferences.isFirstLaunch(app);
        if (!AppPreferences.isDatabaseDone(app)) {
            try {
                // Opening the database creates its tables, or upgrades those of an older version.
                DatabaseHelper.getInstance(app).getWritableDatabase();
                AppPreferences.setDatabaseDone(app);
            } catch (Exception e) {
                ErrorLogger.log(e, false);
                return;
            }
        }
        if (firstLaunch) {
            // A new install has no older data to migrate.
            AppPreferences.setMigrationDone(app);
            AppPreferences.setMigration2Done(app);
            AppPreferences.setMigration3Done(app);
            AppPreferences.setMigration4Done(app);
            AppPreferences.saveAppVersionCode(app);
            return;
        }
        // The older data lives in the database, whose upgrade ran when it was opened above.
        if (AppPreferences.needsMigration(app)) {
            AppPreferences.setMigrationDone(app);
        }
        if (AppPreferences.needsMigration2(app)) {
            AppPreferences.setMigration2Done(app);
        }
        if (AppPreferences.needsMigration3(app)) {
            AppPreferences.setMigration3Done(app);
        }
        if (AppPreferences.needsMigration4(app)) {
            AppPreferences.setMigration4Done(app);
        }
        if (AppPreferences.isAppUpdated(app)) {
            AppPreferences.saveAppVersionCode(app);
        }
    }

    /**
     * Positive answer of an activity's dialog: a location-settings dialog has its request go on
     * through the activity's dispatchAction; an app-settings dialog opens the app's settings page.
     */
    public static void handle(int code, String data, BaseMainMtripActivity activity) {
        if (Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(data)) {
            activity.dispatchAction(code);
        } else if (Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(data)) {
            openSettings(data, code, activity);
        }
    }

    /**
     * An activity's dialog went away; a location request that waited on it goes on without it.
     */
    public static void forward(int code, String data, BaseMainMtripActivity activity) {
        LocationRequestManager.getInstance().onDialogClosed(code);
    }

    public static void handlePermissionsResult(int requestCode, String[] permissions, int[] grantResults,
                                               BaseMainMtripActivity activity) {
        if (!asksLocation(permissions)) {
            return;
        }
        LocationPermissions.refresh();
        boolean granted = isGranted(permissions, grantResults);
        if (LocationRequestManager.getInstance().onPermissionsResult(requestCode, granted, activity) || granted) {
            return;
        }
        if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Refused for good: only the settings page can grant it now.
            ConfirmDialog.show(requestCode, activity.getString(R.string.Settings), ViewUtils.getCancelLabel(activity),
                    settingsMessage(activity), Settings.ACTION_APPLICATION_DETAILS_SETTINGS, true,
                    activity.getSupportFragmentManager());
        }
    }

    /**
     * The fragment hears the answer through onRequestGranted or onRequestDenied.
     */
    public static void handlePermissionsResult(int requestCode, String[] permissions, int[] grantResults,
                                               BaseMtripFragment fragment) {
        if (!asksLocation(permissions)) {
            return;
        }
        LocationPermissions.refresh();
        if (isGranted(permissions, grantResults)) {
            fragment.onRequestGranted(requestCode);
            return;
        }
        fragment.onRequestDenied(requestCode);
        if (!fragment.isAdded() || fragment.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
            return;
        }
        // Fragments hand only the alternative answer to SetupHelper, so "Settings" goes there.
        Context context = fragment.requireContext();
        ConfirmDialog.show(requestCode, ViewUtils.getCancelLabel(context), context.getString(R.string.Settings),
                settingsMessage(context), Settings.ACTION_APPLICATION_DETAILS_SETTINGS, true,
                fragment.getChildFragmentManager());
    }

    /**
     * Alternative answer of a fragment's dialog: a settings dialog opens its settings page, and the
     * fragment's onActivityResult gets code on the way back.
     */
    public static void handleDialogAlternative(int code, String data, Fragment fragment) {
        if ((Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(data) || Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(data))
                && fragment.isAdded()) {
            Intent intent = settingsIntent(data, fragment.requireContext());
            try {
                fragment.startActivityForResult(intent, code);
            } catch (Exception e) {
                ErrorLogger.log(e, false);
            }
        }
    }

    /**
     * A fragment's dialog went away: the permission is read again, since a settings dialog may
     * have led the user to change it.
     */
    public static void handleDialogDismiss(int code, String data, Fragment fragment) {
        LocationPermissions.refresh();
    }

    /**
     * Asks for the location permission for the fragment; when it is granted already, the fragment
     * hears so at once through onRequestGranted.
     */
    public static void requestLocationPermission(int code, BaseMtripFragment fragment) {
        Context context = fragment.getContext();
        if (context == null) {
            return;
        }
        if (LocationPermissions.isGranted(context)) {
            fragment.onRequestGranted(code);
        } else {
            fragment.requestPermissions(LocationPermissions.PERMISSIONS, code);
        }
    }

    private static void openSettings(String action, int code, FragmentActivity activity) {
        try {
            activity.startActivityForResult(settingsIntent(action, activity), code);
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
    }

    private static Intent settingsIntent(String action, Context context) {
        if (Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(action)) {
            return new Intent(action, Uri.fromParts("package", context.getPackageName(), null));
        }
        return new Intent(action);
    }

    private static String settingsMessage(Context context) {
        return context.getString(R.string.Location_permission_is_required___Please_go_to_the_location_permissions_for_STRING_and_select__STRING_,
                context.getString(R.string.app_icone_name), LocationPermissions.getPermissionOptionLabel(context));
    }

    private static boolean asksLocation(String[] permissions) {
        if (permissions == null) {
            return false;
        }
        for (String permission : permissions) {
            if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)
                    || Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isGranted(String[] permissions, int[] grantResults) {
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if ((Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i])
                    || Manifest.permission.ACCESS_COARSE_LOCATION.equals(permissions[i]))
                    && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }
}
