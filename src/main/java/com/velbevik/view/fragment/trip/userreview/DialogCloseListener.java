package com.velbevik.view.fragment.trip.userreview;

import android.view.View;

/**
 * Back button of the review dialog: closes it without saving.
 */
final class DialogCloseListener implements View.OnClickListener {
    private final ReviewDialogs dialog;

    DialogCloseListener(ReviewDialogs dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
