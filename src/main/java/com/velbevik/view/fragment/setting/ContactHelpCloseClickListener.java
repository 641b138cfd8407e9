package com.velbevik.view.fragment.setting;

import android.view.View;

/**
 * Close icon of the help dialog: dismisses it.
 */
final class ContactHelpCloseClickListener implements View.OnClickListener {
    private final ContactHelpFragment dialog;

    ContactHelpCloseClickListener(ContactHelpFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
    }
}
