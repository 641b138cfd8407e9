package com.velbevik.view.fragment.vcc.album;

import android.view.MotionEvent;
import android.view.View;

/**
 * Feeds the touches on the picture to the fragment's gesture detector (taps and flings).
 */
final class PictureTouchListener implements View.OnTouchListener {
    private final PictureFullScreenFragment fragment;

    PictureTouchListener(PictureFullScreenFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return fragment.gestureDetector.onTouchEvent(event);
    }
}
