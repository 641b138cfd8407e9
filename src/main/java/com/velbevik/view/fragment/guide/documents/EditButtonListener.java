/*
 * Click listener bound to a documents list fragment; every click calls its onEditClicked.
 */
package com.velbevik.view.fragment.guide.documents;

import android.view.View;

/**
 * Turns edit mode on or off.
 */
final class EditButtonListener implements View.OnClickListener {
    private final DocumentListFragment fragment;

    EditButtonListener(DocumentListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.onEditClicked();
    }
}
