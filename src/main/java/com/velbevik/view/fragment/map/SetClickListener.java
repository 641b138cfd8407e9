package com.velbevik.view.fragment.map;

import android.view.View;

/**
 * Set button of the position picker: takes the map's center and closes it.
 */
final class SetClickListener implements View.OnClickListener {
    private final GpsPositionPickerFragment dialog;

    SetClickListener(GpsPositionPickerFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        GpsPositionPickerFragment.confirmPosition(dialog);
    }
}
