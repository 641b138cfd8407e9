package com.velbevik.view.fragment.journal.list.adapter.holder;

import android.view.View;

import com.velbevik.view.fragment.journal.list.adapter.RowListener;

/**
 * Opens the check-in of the row (its place and time); rows don't open while editing.
 */
final class PoiPictureClickListener implements View.OnClickListener {
    private final PoiPictureRowHolder holder;
    private final RowListener listener;

    PoiPictureClickListener(PoiPictureRowHolder holder, RowListener listener) {
        this.holder = holder;
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        if (!listener.isEditMode()) {
            listener.showEntryDialog(holder.poiId, holder.createdAt);
        }
    }
}
