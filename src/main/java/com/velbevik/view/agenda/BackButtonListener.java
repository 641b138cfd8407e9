/*
 * Click listener that dismisses the AgendaListDialog it was given; it holds that dialog for its
 * whole life.
 */
package com.velbevik.view.agenda;

import android.view.View;

/**
 * Closes the calendar list.
 */
final class BackButtonListener implements View.OnClickListener {
    private final AgendaListDialog dialog;

    BackButtonListener(AgendaListDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }
}
