/*
 * A note row that reuses PoiNoteRowHolder's binding but swaps its click handler, so a click opens
 * the entry's album only when the entry is editable.
 */
package com.velbevik.view.fragment.journal.list.adapter.holder;

import android.view.View;

import com.velbevik.view.fragment.journal.list.adapter.RowListener;

public final class NoteRowHolder extends PoiNoteRowHolder {
    public NoteRowHolder(View itemView, RowListener listener) {
        super(itemView, listener);
    }

    @Override
    public final void attachClickListener(View itemView, RowListener listener) {
        itemView.setOnClickListener(new NoteClickListener(this, listener));
    }

    // Opens the entry only when the current account may edit it.
    static void onNoteClick(NoteRowHolder holder, RowListener listener) {
        if (holder.isEditable()) {
            listener.openAlbum(holder.localId);
        }
    }
}
