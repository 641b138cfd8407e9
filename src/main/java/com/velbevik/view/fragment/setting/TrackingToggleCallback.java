package com.velbevik.view.fragment.setting;

import android.view.MotionEvent;
import android.view.View;

/**
 * Kilometres toggle of the settings screen: selects metric distances (run by ToggleButtonPair on release).
 */
final class TrackingToggleCallback implements View.OnTouchListener {
    private final GeneralSettingsFragment owner;

    TrackingToggleCallback(GeneralSettingsFragment owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        return GeneralSettingsFragment.selectKilometers(owner);
    }
}
