/*
 * Click listener bound to the documents list fragment it was created with; every click dismisses
 * that fragment.
 */
package com.velbevik.view.fragment.guide.documents;

import android.view.View;

/**
 * Closes the documents list.
 */
final class BackButtonListener implements View.OnClickListener {
    private final DocumentListFragment fragment;

    BackButtonListener(DocumentListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.dismiss();
    }
}
