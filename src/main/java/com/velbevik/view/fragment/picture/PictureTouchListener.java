/*
 * Forwards every touch on the photo view to the fragment's gesture detector and returns its
 * result, so swipes and taps reach the fragment's gesture callbacks.
 */
package com.velbevik.view.fragment.picture;

import android.view.MotionEvent;
import android.view.View;

final class PictureTouchListener implements View.OnTouchListener {
    private final PictureFragment activity;

    public PictureTouchListener(PictureFragment pictureFragment) {
        this.activity = pictureFragment;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        return this.activity.gestureDetector.onTouchEvent(motionEvent);
    }
}
