package com.velbevik.view.fragment.setting;

import android.view.MotionEvent;
import android.view.View;

/**
 * Miles toggle of the settings dialog: selects imperial distances (run by ToggleButtonPair on release).
 */
final class SettingsUnitCallback implements View.OnTouchListener {
    private final SettingsDialogFragment owner;

    SettingsUnitCallback(SettingsDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        return SettingsDialogFragment.selectMiles(owner);
    }
}
