package com.velbevik.view.fragment.poiphoto;

import android.view.View;

/**
 * Edits the caption and date of the current photo.
 */
final class EditCaptionListener implements View.OnClickListener {
    private final PoiPhotoFragment fragment;

    EditCaptionListener(PoiPhotoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        PoiPhotoFragment.editCaption(fragment);
    }
}
