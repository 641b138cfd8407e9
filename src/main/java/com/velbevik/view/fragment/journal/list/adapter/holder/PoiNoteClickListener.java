package com.velbevik.view.fragment.journal.list.adapter.holder;

import android.view.View;

import com.velbevik.view.fragment.journal.list.adapter.RowListener;

/**
 * Opens the check-in of the row (its place and time); rows don't open while editing.
 */
final class PoiNoteClickListener implements View.OnClickListener {
    private final PoiNoteRowHolder holder;
    private final RowListener listener;

    PoiNoteClickListener(PoiNoteRowHolder holder, RowListener listener) {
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
