package com.velbevik.offline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/** Reading screen arguments and starting the small intents and requests that screens share. */
public final class ArgumentKeys {

    private ArgumentKeys() {
    }

    /** Key part that names this device model, used with the device id by the settings store. */
    public static String getDeviceKey(Context context) {
        return Build.MANUFACTURER + Build.MODEL + Build.DEVICE;
    }

    public static String getString(String key, Bundle args) {
        return args == null ? null : args.getString(key);
    }

    public static int getInt(String key, int defaultValue, Bundle args) {
        return args == null ? defaultValue : args.getInt(key, defaultValue);
    }

    public static View inflate(int layoutId, ViewGroup container) {
        return LayoutInflater.from(container.getContext()).inflate(layoutId, container, false);
    }

    /** Opens the activity that handles action on uri (mail, uninstall, ...). */
    public static void launch(String action, Uri uri, Activity activity) {
        activity.startActivity(new Intent(action, uri));
    }

    public static void startActivityForResult(Intent intent, int requestCode, Fragment fragment) {
        fragment.startActivityForResult(intent, requestCode);
    }

    /** Where a fragment shows its dialogs. */
    public static FragmentManager dialogTarget(Fragment fragment) {
        return fragment.getChildFragmentManager();
    }

    /** The activity a fragment's requests and permission prompts run in; null once detached. */
    public static Activity getPermissionGuard(Fragment fragment) {
        return fragment.getActivity();
    }

    public static boolean shouldShowRationale(String permission, Fragment fragment) {
        return fragment.shouldShowRequestPermissionRationale(permission);
    }
}
