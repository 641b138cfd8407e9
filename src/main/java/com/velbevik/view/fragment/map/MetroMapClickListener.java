package com.velbevik.view.fragment.map;

import android.view.View;

import com.velbevik.Navigator;

/**
 * The metro button of the exploration map: opens the metro map.
 */
final class MetroMapClickListener implements View.OnClickListener {

    private final MapFragment fragment;

    MetroMapClickListener(MapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        Navigator.openMetroMap(fragment.getActivity());
    }
}
