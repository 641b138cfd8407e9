/*
 * Passes a tap on the reorder button to ReorderTripDialog.onReorderClicked with the dialog it was
 * built for. The tapped view is not used.
 */
package com.velbevik.view.trip.dialog;

import android.view.View;

/**
 * Reorder button of the reorder dialog.
 */
final class ReorderClickListener implements View.OnClickListener {
    private final ReorderTripDialog owner;

    ReorderClickListener(ReorderTripDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        ReorderTripDialog.onReorderClicked(owner);
    }
}
