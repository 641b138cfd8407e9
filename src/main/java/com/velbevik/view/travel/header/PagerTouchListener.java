package com.velbevik.view.travel.header;

import android.view.MotionEvent;
import android.view.View;

/**
 * Keeps the header pictures from being swiped by hand: they change with the slideshow only.
 */
final class PagerTouchListener implements View.OnTouchListener {
    static final PagerTouchListener INSTANCE = new PagerTouchListener();

    private PagerTouchListener() {
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return true;
    }
}
