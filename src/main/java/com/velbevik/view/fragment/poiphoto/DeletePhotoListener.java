/*
 * Forwards a click to PoiPhotoFragment.confirmDelete for the fragment passed in at construction,
 * keeping no other state.
 */
package com.velbevik.view.fragment.poiphoto;

import android.view.View;

/**
 * Asks to delete the current photo.
 */
final class DeletePhotoListener implements View.OnClickListener {
    private final PoiPhotoFragment fragment;

    DeletePhotoListener(PoiPhotoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        PoiPhotoFragment.confirmDelete(fragment);
    }
}
