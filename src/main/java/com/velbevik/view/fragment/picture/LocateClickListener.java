package com.velbevik.view.fragment.picture;

import android.view.View;

/**
 * Shows the shown picture's place on the map.
 */
final class LocateClickListener implements View.OnClickListener {
    private final PictureFragment fragment;

    LocateClickListener(PictureFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        PictureFragment.locateOnMap(fragment);
    }
}
