package com.velbevik.view.fragment.setting;

import android.view.MotionEvent;
import android.view.View;

/**
 * Kilometres toggle of the settings dialog: selects metric distances (run by ToggleButtonPair on release).
 */
final class SettingsLocaleCallback implements View.OnTouchListener {
    private final SettingsDialogFragment owner;

    SettingsLocaleCallback(SettingsDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        return SettingsDialogFragment.selectKilometers(owner);
    }
}
