package com.velbevik.database;

import android.content.ContentValues;
import android.content.Context;

/**
 * Clears what the user added to the guide when the trip is reset: the places they created and
 * their favorites.
 */
public final class DatabaseCleaner {
    private final Database db;

    public DatabaseCleaner(Context context) {
        db = DatabaseHelper.getInstance(context);
    }

    /** Removes the user's own places (ZISPRIVATE=1) with the pictures and visits that name them. */
    public void deletePois() {
        db.beginTransaction();
        try {
            db.delete("ZPICTURE", "(ZPOIIDLOCAL IN (SELECT ZIDLOCAL FROM ZPOI WHERE ZISPRIVATE=1 AND ifnull(ZIDLOCAL,'')!=''))"
                    + " OR (ZPOIIDSHARE>0 AND ZPOIIDSHARE IN (SELECT ZIDSHARE FROM ZPOI WHERE ZISPRIVATE=1))", null);
            db.delete("ZVISIT", "(ifnull(ZPOIIDLOCAL,'')!='' AND ZPOIIDLOCAL IN (SELECT ZIDLOCAL FROM ZPOI WHERE ZISPRIVATE=1))"
                    + " OR (ZPOIIDSHARE>0 AND ZPOIIDSHARE IN (SELECT ZIDSHARE FROM ZPOI WHERE ZISPRIVATE=1))", null);
            db.delete("ZPOI", "ZISPRIVATE=?", new String[]{"1"});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Unmarks every favorite place. */
    public void deleteFavorites() {
        ContentValues values = new ContentValues();
        values.put("ZFAVORITE", 0);
        db.update("ZPOI", "ZFAVORITE=?", values, new String[]{"1"});
    }
}
