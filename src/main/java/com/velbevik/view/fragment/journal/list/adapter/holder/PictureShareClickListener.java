package com.velbevik.view.fragment.journal.list.adapter.holder;

import android.view.View;

import com.velbevik.view.fragment.journal.list.adapter.RowListener;

/**
 * Shares the row's picture, read at click time.
 */
final class PictureShareClickListener implements View.OnClickListener {
    private final PictureRowHolder holder;
    private final RowListener listener;

    PictureShareClickListener(PictureRowHolder holder, RowListener listener) {
        this.holder = holder;
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        listener.onExport(holder.imageFileName);
    }
}
