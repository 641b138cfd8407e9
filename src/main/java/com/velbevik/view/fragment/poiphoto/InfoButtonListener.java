/*
 * Forwards a click to PoiPhotoFragment.showInfo with the fragment supplied at construction; that
 * reference is the listener's only state.
 */
package com.velbevik.view.fragment.poiphoto;

import android.view.View;

/**
 * Shows the copyright of the current photo.
 */
final class InfoButtonListener implements View.OnClickListener {
    private final PoiPhotoFragment fragment;

    InfoButtonListener(PoiPhotoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        PoiPhotoFragment.showInfo(fragment);
    }
}
