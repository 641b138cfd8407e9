/*
 * A back-button listener for TreeArticleDialog that defers to handleBackClick, so the dialog
 * closes only when the article list cannot step back.
 */
package com.velbevik.view.fragment.article;

import android.view.View;

final class DismissClickListener implements View.OnClickListener {
    private final TreeArticleDialog dialog;

    public DismissClickListener(TreeArticleDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        TreeArticleDialog.handleBackClick(dialog);
    }
}
