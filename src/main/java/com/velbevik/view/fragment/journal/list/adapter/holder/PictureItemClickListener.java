package com.velbevik.view.fragment.journal.list.adapter.holder;

import android.view.View;

import com.velbevik.view.fragment.journal.list.adapter.RowListener;

/**
 * Opens the journal album at the row's picture; rows don't open while editing.
 */
final class PictureItemClickListener implements View.OnClickListener {
    private final PictureRowHolder holder;
    private final RowListener listener;

    PictureItemClickListener(PictureRowHolder holder, RowListener listener) {
        this.holder = holder;
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        if (!listener.isEditMode()) {
            listener.showAlbum(holder.localId);
        }
    }
}
