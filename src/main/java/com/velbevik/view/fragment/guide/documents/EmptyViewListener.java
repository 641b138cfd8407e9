/*
 * Click listener bound to a documents list fragment; every click calls its onEmptyViewClicked.
 */
package com.velbevik.view.fragment.guide.documents;

import android.view.View;

/**
 * Starts adding a first document.
 */
final class EmptyViewListener implements View.OnClickListener {
    private final DocumentListFragment fragment;

    EmptyViewListener(DocumentListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.onEmptyViewClicked();
    }
}
