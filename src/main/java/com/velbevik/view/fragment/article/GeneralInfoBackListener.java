/*
 * A back-button listener for GeneralInfoDialog that defers to handleBackClick, so the dialog
 * closes only when the article list cannot step back.
 */
package com.velbevik.view.fragment.article;

import android.view.View;

final class GeneralInfoBackListener implements View.OnClickListener {
    private final GeneralInfoDialog dialog;

    GeneralInfoBackListener(GeneralInfoDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        GeneralInfoDialog.handleBackClick(dialog);
    }
}
