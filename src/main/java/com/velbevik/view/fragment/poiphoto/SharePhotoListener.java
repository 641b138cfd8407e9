package com.velbevik.view.fragment.poiphoto;

import android.view.View;

/**
 * Offers the ways to share the current photo.
 */
final class SharePhotoListener implements View.OnClickListener {
    private final PoiPhotoFragment fragment;

    SharePhotoListener(PoiPhotoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        PoiPhotoFragment.sharePicture(fragment);
    }
}
