package com.velbevik.core;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;

/**
 * The context behind a screen or a screen part; null once it is gone.
 */
public final class ScreenContext {

    private ScreenContext() {
    }

    public static Context getContextFrom(LifecycleOwner owner) {
        if (owner instanceof Fragment) {
            return ((Fragment) owner).getContext();
        }
        if (owner instanceof Activity) {
            Activity activity = (Activity) owner;
            return activity.isFinishing() ? null : activity;
        }
        return null;
    }
}
