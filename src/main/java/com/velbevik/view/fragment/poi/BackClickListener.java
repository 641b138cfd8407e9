package com.velbevik.view.fragment.poi;

import android.view.View;

import com.velbevik.view.fragment.BaseMtripFragment;

/**
 * Back button of the POI pagers: closes the hosting dialog or screen.
 */
final class BackClickListener implements View.OnClickListener {
    private final BaseMtripFragment fragment;

    BackClickListener(BaseMtripFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.closeHost();
    }
}
