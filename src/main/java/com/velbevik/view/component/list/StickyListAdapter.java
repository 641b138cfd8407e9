package com.velbevik.view.component.list;

import android.database.Cursor;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView adapter over the rows of a cursor, one item per row. Before a row is bound the
 * cursor is moved to it, so bindViewHolder reads the row's columns straight from the cursor.
 */
public abstract class StickyListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holder that fills itself from the current row; bound by the default bindViewHolder.
     */
    public interface CursorBindable {
        void bind(Cursor cursor);
    }

    /**
     * The rows; moved by getItem, so readers keep the position in mind.
     */
    public Cursor cursor;

    /**
     * The list may load online content for its rows.
     */
    public boolean online;

    public StickyListAdapter(Cursor cursor) {
        this.cursor = cursor;
    }

    @Override
    public int getItemCount() {
        return cursor != null && !cursor.isClosed() ? cursor.getCount() : 0;
    }

    /**
     * The cursor moved to position, or null when there is no such row.
     */
    public Object getItem(int position) {
        if (cursor == null || cursor.isClosed() || !cursor.moveToPosition(position)) {
            return null;
        }
        return cursor;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Cursor row = (Cursor) getItem(position);
        if (row != null) {
            bindViewHolder(holder, row, position);
        }
    }

    /**
     * Binds the row the cursor stands on.
     */
    public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor, int position) {
        if (holder instanceof CursorBindable) {
            ((CursorBindable) holder).bind(cursor);
        }
    }

    /**
     * Puts newCursor in place and returns the previous one, not closed; null when nothing changed.
     */
    public Cursor swapCursor(Cursor newCursor) {
        if (newCursor == cursor) {
            return null;
        }
        Cursor old = cursor;
        cursor = newCursor;
        notifyDataSetChanged();
        return old;
    }

    /**
     * Puts newCursor in place and closes the previous one.
     */
    public void changeCursor(Cursor newCursor) {
        Cursor old = swapCursor(newCursor);
        if (old != null) {
            old.close();
        }
    }
}
