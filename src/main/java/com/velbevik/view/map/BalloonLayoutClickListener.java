package com.velbevik.view.map;

import android.view.View;

/**
 * Tap on the balloon layout of a map: the fragment handles its selected annotation.
 */
public final class BalloonLayoutClickListener implements View.OnClickListener {

    private final AbstractMapFragment fragment;

    public BalloonLayoutClickListener(final AbstractMapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(final View view) {
        fragment.balloonAnnotationSelected();
    }
}
