package com.velbevik.view.fragment.setting;

import android.view.View;

/**
 * Taps on the home currency title of the settings page, counted by the hidden report trigger.
 */
final class HomeCurrencyTitleClickListener implements View.OnClickListener {
    private final GeneralSettingsFragment fragment;

    HomeCurrencyTitleClickListener(GeneralSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        GeneralSettingsFragment.onHomeCurrencyTitleClicked(fragment);
    }
}
