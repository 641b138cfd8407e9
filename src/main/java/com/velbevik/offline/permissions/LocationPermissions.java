package com.velbevik.offline.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;

/**
 * The app's location permissions: asking for them, opening the app's system settings where the
 * user changes them, and the level granted (none, while in use, or all the time), which is read
 * again by refresh.
 */
public final class LocationPermissions {

    /**
     * Request code of the permission request and of the settings page opened from here.
     */
    public static final int REQUEST_CODE = 771;

    public static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    private static final int LEVEL_NONE = 0;
    private static final int LEVEL_FOREGROUND = 1;
    private static final int LEVEL_BACKGROUND = 2;

    private static Context appContext;
    private static int level = LEVEL_NONE;

    private LocationPermissions() {
    }

    /**
     * Asks for the location permissions from an activity or a fragment; the answer comes to its
     * onRequestPermissionsResult under REQUEST_CODE.
     */
    public static void request(LifecycleOwner owner) {
        if (owner instanceof Fragment) {
            Fragment fragment = (Fragment) owner;
            remember(fragment.getContext());
            if (fragment.isAdded()) {
                fragment.requestPermissions(PERMISSIONS, REQUEST_CODE);
            }
        } else if (owner instanceof Activity) {
            Activity activity = (Activity) owner;
            remember(activity);
            ActivityCompat.requestPermissions(activity, PERMISSIONS, REQUEST_CODE);
        }
    }

    /**
     * Opens the app's page in the system settings, where its permissions are changed.
     */
    public static void openSettings(Fragment fragment) {
        openSettings(REQUEST_CODE, fragment);
    }

    /**
     * Opens the app's settings page; the fragment's onActivityResult gets requestCode when the user
     * comes back.
     */
    public static void openSettings(int requestCode, Fragment fragment) {
        Context context = fragment.getContext();
        if (context == null) {
            return;
        }
        remember(context);
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        try {
            fragment.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            fragment.startActivityForResult(new Intent(Settings.ACTION_SETTINGS), requestCode);
        }
    }

    /**
     * Reads the granted level again, for example when the user comes back from the settings.
     */
    public static void refresh() {
        Context context = appContext;
        if (context != null) {
            level = readLevel(context);
        }
    }

    /**
     * True when a position may be read now.
     */
    public static boolean isGranted(Context context) {
        remember(context);
        return level != LEVEL_NONE;
    }

    /**
     * The system's name for the "allow all the time" choice, which background features need.
     */
    public static String getPermissionOptionLabel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            CharSequence label = context.getPackageManager().getBackgroundPermissionOptionLabel();
            if (label != null) {
                return label.toString();
            }
        }
        // The label the system used before it could be asked for it.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? "Allow all the time" : "Allow";
    }

    private static void remember(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
            level = readLevel(appContext);
        }
    }

    private static int readLevel(Context context) {
        boolean fine = granted(context, Manifest.permission.ACCESS_FINE_LOCATION);
        boolean coarse = granted(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (!fine && !coarse) {
            return LEVEL_NONE;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && !granted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            return LEVEL_FOREGROUND;
        }
        return LEVEL_BACKGROUND;
    }

    private static boolean granted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
