package com.velbevik.view.fragment.journal.list.adapter.holder;

import android.view.View;

import com.velbevik.view.fragment.journal.list.adapter.RowListener;

/**
 * Opens the row's note.
 */
final class NoteClickListener implements View.OnClickListener {
    private final NoteRowHolder holder;
    private final RowListener listener;

    NoteClickListener(NoteRowHolder holder, RowListener listener) {
        this.holder = holder;
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        NoteRowHolder.onNoteClick(holder, listener);
    }
}
