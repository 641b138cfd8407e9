package com.velbevik.tools;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

/**
 * Runtime permission checks.
 */
public final class PermissionUtils {

    private PermissionUtils() {
    }

    public static boolean hasPermission(Context context, String permission) {
        return context != null
                && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Precise location, which the geofences need.
     */
    public static boolean hasPermission(Context context) {
        return hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Location while the app is closed (always granted with the foreground one before Android 10).
     */
    public static boolean isPermissionGranted(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return hasPermission(context);
        }
        return hasPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    /**
     * Reading and writing the device calendars.
     */
    public static boolean isGranted(Fragment fragment) {
        Context context = fragment.getContext();
        return hasPermission(context, Manifest.permission.READ_CALENDAR)
                && hasPermission(context, Manifest.permission.WRITE_CALENDAR);
    }

    /**
     * Asks for the permission when it is missing and an activity can show the prompt.
     */
    public static void request(Context context, String permission) {
        if (!hasPermission(context, permission) && context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context, new String[]{permission}, 0);
        }
    }
}
