/*
 * Click listener that closes the picture viewer by passing its fragment to
 * PictureFullScreenFragment.closeViewer.
 */
package com.velbevik.view.fragment.vcc.album;

import android.view.View;

/**
 * Closes the picture viewer.
 */
final class BackButtonListener implements View.OnClickListener {
    private final PictureFullScreenFragment fragment;

    BackButtonListener(PictureFullScreenFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        PictureFullScreenFragment.closeViewer(fragment);
    }
}
