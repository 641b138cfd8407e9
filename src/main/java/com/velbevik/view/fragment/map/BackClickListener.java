package com.velbevik.view.fragment.map;

import android.view.View;

/**
 * Back button of the position picker: closes it without a position.
 */
final class BackClickListener implements View.OnClickListener {
    private final GpsPositionPickerFragment dialog;

    BackClickListener(GpsPositionPickerFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
    }
}
