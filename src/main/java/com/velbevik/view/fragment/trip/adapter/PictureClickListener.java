/*
 * Passes its adapter and the tapped cell's holder to TripPictureAdapter.selectAlbum on each click;
 * the holder is passed rather than a fixed position, so the call sees the cell as currently bound.
 */
package com.velbevik.view.fragment.trip.adapter;

import android.view.View;

/** Opens the album at the picture a TripPictureAdapter cell shows. */
final class PictureClickListener implements View.OnClickListener {
    private final TripPictureAdapter adapter;
    private final TripPictureAdapter.PictureViewHolder holder;

    PictureClickListener(TripPictureAdapter adapter, TripPictureAdapter.PictureViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        TripPictureAdapter.selectAlbum(adapter, holder);
    }
}
