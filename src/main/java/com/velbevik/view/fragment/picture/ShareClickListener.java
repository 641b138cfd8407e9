package com.velbevik.view.fragment.picture;

import android.view.View;

/**
 * Offers the ways to share the shown picture.
 */
final class ShareClickListener implements View.OnClickListener {
    private final PictureFragment fragment;

    ShareClickListener(PictureFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        PictureFragment.showShareOptions(fragment);
    }
}
