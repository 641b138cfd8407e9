package com.velbevik.view.fragment.setting;

import android.view.View;

/**
 * Back button of the settings dialog: closes it, and onDismiss acts on a language change.
 */
final class BackClickListener implements View.OnClickListener {
    private final SettingsDialogFragment dialog;

    BackClickListener(SettingsDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
    }
}
