package com.velbevik.view.fragment.setting;

import android.view.View;

/**
 * Back button of the general settings page: closes its container dialog.
 */
final class SettingsContainerBackClickListener implements View.OnClickListener {
    private final SettingsContainerFragment dialog;

    SettingsContainerBackClickListener(SettingsContainerFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
    }
}
