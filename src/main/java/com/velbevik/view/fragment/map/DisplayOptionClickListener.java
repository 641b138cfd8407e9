package com.velbevik.view.fragment.map;

import android.view.View;

/**
 * The map's display option button: opens the display options of its host fragment.
 */
final class DisplayOptionClickListener implements View.OnClickListener {

    private final MapHostFragment fragment;

    DisplayOptionClickListener(final MapHostFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(final View view) {
        MapHostFragment.showDisplayOptions(fragment);
    }
}
