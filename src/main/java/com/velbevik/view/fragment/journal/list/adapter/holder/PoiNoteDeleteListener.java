package com.velbevik.view.fragment.journal.list.adapter.holder;

import android.view.View;

import com.velbevik.view.fragment.journal.list.adapter.RowListener;

/**
 * Removes the row's note from the journal.
 */
final class PoiNoteDeleteListener implements View.OnClickListener {
    private final PoiNoteRowHolder holder;
    private final RowListener listener;

    PoiNoteDeleteListener(PoiNoteRowHolder holder, RowListener listener) {
        this.holder = holder;
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        listener.onRemove(holder.localId);
    }
}
