package com.velbevik.view.fragment.setting;

import android.view.View;

/**
 * Taps on the home currency title of the settings dialog, counted by the hidden report trigger.
 */
final class HomeCurrencyClickListener implements View.OnClickListener {
    private final SettingsDialogFragment fragment;

    HomeCurrencyClickListener(SettingsDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        SettingsDialogFragment.onHomeCurrencyTitleClicked(fragment);
    }
}
