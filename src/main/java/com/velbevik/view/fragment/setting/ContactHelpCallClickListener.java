package com.velbevik.view.fragment.setting;

import android.view.View;

/**
 * Call button of the help dialog: dials the emergency number.
 */
final class ContactHelpCallClickListener implements View.OnClickListener {
    private final ContactHelpFragment dialog;

    ContactHelpCallClickListener(ContactHelpFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        ContactHelpFragment.callEmergencyPhone(dialog);
    }
}
