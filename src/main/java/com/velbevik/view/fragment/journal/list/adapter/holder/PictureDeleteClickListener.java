package com.velbevik.view.fragment.journal.list.adapter.holder;

import android.view.View;

import com.velbevik.view.fragment.journal.list.adapter.RowListener;

/**
 * Removes the row's picture from the journal.
 */
final class PictureDeleteClickListener implements View.OnClickListener {
    private final PictureRowHolder holder;
    private final RowListener listener;

    PictureDeleteClickListener(PictureRowHolder holder, RowListener listener) {
        this.holder = holder;
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        listener.onRemove(holder.localId);
    }
}
