package com.velbevik.view.component.list;

import android.database.Cursor;

/**
 * Cursor adapter owned by a screen: onDestroy closes its cursor when the screen goes away.
 */
public abstract class BaseCursorAdapter extends StickyListAdapter {

    public BaseCursorAdapter(Cursor cursor) {
        super(cursor);
    }

    public void onDestroy() {
        changeCursor(null);
    }
}
