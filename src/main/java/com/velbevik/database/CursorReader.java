package com.velbevik.database;

import android.database.Cursor;
import android.util.SparseArray;

/** Cursor and SQL helpers for values that may be NULL. */
public class CursorReader {

    /** The column's text, or "" when the column is missing or NULL. */
    public static String getStringOrEmpty(Cursor cursor, String column) {
        String value = Database.getString(cursor, column);
        return value == null ? "" : value;
    }

    /** The column's number, or null when the column is missing or NULL. */
    public static Double readNumber(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? null : cursor.getDouble(index);
    }

    /** SQL expression giving the column's value, or '' for NULL, so it can be concatenated. */
    public static String nullSafeColumn(String column) {
        return "ifnull(" + column + ",'')";
    }

    /** The array's keys joined by commas, for an SQL IN list ("" when empty). */
    public static String joinKeys(SparseArray<?> array) {
        StringBuilder keys = new StringBuilder();
        for (int i = 0; i < array.size(); i++) {
            if (i > 0) {
                keys.append(',');
            }
            keys.append(array.keyAt(i));
        }
        return keys.toString();
    }
}
