package com.velbevik.view.fragment.journal.list.adapter.holder;

import android.view.View;

import com.velbevik.view.fragment.journal.list.adapter.RowListener;

/**
 * Removes the row's check-in picture from the journal.
 */
final class PoiPictureDeleteListener implements View.OnClickListener {
    private final PoiPictureRowHolder holder;
    private final RowListener listener;

    PoiPictureDeleteListener(PoiPictureRowHolder holder, RowListener listener) {
        this.holder = holder;
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        listener.onRemove(holder.localId);
    }
}
