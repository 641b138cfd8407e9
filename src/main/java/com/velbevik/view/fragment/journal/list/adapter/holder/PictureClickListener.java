package com.velbevik.view.fragment.journal.list.adapter.holder;

import android.view.View;

import com.velbevik.view.fragment.journal.list.adapter.RowListener;

/**
 * Opens the entry of the row (its picture and note).
 */
final class PictureClickListener implements View.OnClickListener {
    private final PictureWithCommentRowHolder holder;
    private final RowListener listener;

    PictureClickListener(PictureWithCommentRowHolder holder, RowListener listener) {
        this.holder = holder;
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        listener.openAlbum(holder.localId);
    }
}
