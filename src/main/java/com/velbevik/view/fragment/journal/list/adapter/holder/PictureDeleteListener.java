package com.velbevik.view.fragment.journal.list.adapter.holder;

import android.view.View;

import com.velbevik.view.fragment.journal.list.adapter.RowListener;

/**
 * Removes the row's picture and note from the journal.
 */
final class PictureDeleteListener implements View.OnClickListener {
    private final PictureWithCommentRowHolder holder;
    private final RowListener listener;

    PictureDeleteListener(PictureWithCommentRowHolder holder, RowListener listener) {
        this.holder = holder;
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        listener.onRemove(holder.localId);
    }
}
