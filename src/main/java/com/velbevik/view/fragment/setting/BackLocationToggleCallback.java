package com.velbevik.view.fragment.setting;

import android.view.MotionEvent;
import android.view.View;

/**
 * Miles toggle of the settings screen: selects imperial distances (run by ToggleButtonPair on release).
 */
final class BackLocationToggleCallback implements View.OnTouchListener {
    private final GeneralSettingsFragment owner;

    BackLocationToggleCallback(GeneralSettingsFragment owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        return GeneralSettingsFragment.selectMiles(owner);
    }
}
