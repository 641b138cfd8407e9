package com.velbevik.view.fragment.poiphoto;

import android.view.View;

/**
 * Shows the current photo's place on the map.
 */
final class LocateOnMapListener implements View.OnClickListener {
    private final PoiPhotoFragment fragment;

    LocateOnMapListener(PoiPhotoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        PoiPhotoFragment.locateOnMap(fragment);
    }
}
