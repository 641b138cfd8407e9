/*
 * Keeps one picture fragment and, on any click, passes it to PictureFragment's static openCamera;
 * the tapped view itself is not used.
 */
package com.velbevik.view.fragment.picture;

import android.view.View;

/**
 * Adds a picture from the camera.
 */
final class TakePictureClickListener implements View.OnClickListener {
    private final PictureFragment fragment;

    TakePictureClickListener(PictureFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        PictureFragment.openCamera(fragment);
    }
}
