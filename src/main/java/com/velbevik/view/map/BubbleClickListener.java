package com.velbevik.view.map;

import android.view.View;

/**
 * Tap on the bubble of a balloon overlay: the fragment handles its selected annotation.
 */
public final class BubbleClickListener implements View.OnClickListener {

    private final AbstractMapFragment fragment;

    public BubbleClickListener(final AbstractMapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(final View view) {
        fragment.balloonAnnotationSelected();
    }
}
