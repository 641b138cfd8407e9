package com.velbevik.view.fragment.poiphoto;

import android.view.MotionEvent;
import android.view.View;

/**
 * Feeds the touches on the photo to the fragment's gesture detector (taps and flings).
 */
final class PhotoTouchListener implements View.OnTouchListener {
    private final PoiPhotoFragment fragment;

    PhotoTouchListener(PoiPhotoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return PoiPhotoFragment.handlePhotoTouch(fragment, event);
    }
}
