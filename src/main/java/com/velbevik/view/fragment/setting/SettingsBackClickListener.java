package com.velbevik.view.fragment.setting;

import android.view.View;

/**
 * Back button of the settings list: closes the dialog, whose onDismiss then reports any change.
 */
final class SettingsBackClickListener implements View.OnClickListener {
    private final SettingsMenuDialogFragment dialog;

    SettingsBackClickListener(SettingsMenuDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
    }
}
