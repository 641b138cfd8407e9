package com.velbevik.view.fragment.poiphoto;

import android.view.View;

/**
 * Adds a photo from the camera or the gallery.
 */
final class TakePictureListener implements View.OnClickListener {
    private final PoiPhotoFragment fragment;

    TakePictureListener(PoiPhotoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        PoiPhotoFragment.takePicture(fragment);
    }
}
