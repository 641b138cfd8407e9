/*
 * Click handler that passes a picture-with-comment row's image file name to listener.onExport.
 */
package com.velbevik.view.fragment.journal.list.adapter.holder;

import android.view.View;

import com.velbevik.view.fragment.journal.list.adapter.RowListener;

final class ShareClickListener implements View.OnClickListener {
    private final PictureWithCommentRowHolder holder;
    private final RowListener listener;

    @Override
    public final void onClick(View view) {
        // Reads the file name at click time, so it follows the last bind of a reused holder.
        listener.onExport(holder.imageFileName);
    }

    public ShareClickListener(PictureWithCommentRowHolder holder, RowListener listener) {
        this.holder = holder;
        this.listener = listener;
    }
}
