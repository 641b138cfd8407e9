/*
 * Forwards a click to PoiPhotoFragment.closeScreen with the fragment given at construction; that
 * reference is its only state.
 */
package com.velbevik.view.fragment.poiphoto;

import android.view.View;

/**
 * Closes the photo screen.
 */
final class BackButtonListener implements View.OnClickListener {
    private final PoiPhotoFragment fragment;

    BackButtonListener(PoiPhotoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        PoiPhotoFragment.closeScreen(fragment);
    }
}
