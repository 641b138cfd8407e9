package com.velbevik.offline;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velbevik.database.Database;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.tools.ErrorLogger;

import java.util.Locale;

/**
 * A guide's legacy POI database (poi_db_<guide>_<version> in the databases directory, POIs in
 * ZATTRACTION) opened as it is, with the current guide database as the target its user data is
 * copied to. values is a scratch row for the caller's updates.
 */
final class PoiDatabase {
    private static final String PREFIX = "poi_db_";

    final ContentValues values = new ContentValues();
    final Database source;
    final SQLiteDatabase target;
    private final String name;

    PoiDatabase(Context context, String name) {
        this.name = name;
        String version = name.substring(name.lastIndexOf('_') + 1);
        source = new Database(context, name, Integer.parseInt(version)) {
            // The legacy file keeps its own schema.
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }

            @Override
            public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        target = DatabaseHelper.getInstance(context).getWritableDatabase();
    }

    /** The guide the legacy database belongs to, from its file name. */
    String getGuideName() {
        return name.substring(PREFIX.length(), name.lastIndexOf('_'));
    }

    void copyTable(String from, String to, String join, String[] fromColumns, String[] toColumns) {
        copyTable(from, to, join, fromColumns, toColumns, null);
    }

    /**
     * Inserts into the target table to one row per source row of from (with join, matching
     * where): fromColumns[i] goes to toColumns[i]. A target column written "table.column as
     * alias" is a reference: the row's column named after the table takes the Z_PK of the target
     * row whose column holds the value (the first reference found wins). Errors are logged.
     */
    void copyTable(String from, String to, String join, String[] fromColumns, String[] toColumns, String where) {
        try (Cursor cursor = source.query(from, join, fromColumns, where, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                values.clear();
                for (int i = 0; i < toColumns.length; i++) {
                    String column = toColumns[i].trim();
                    int as = column.toLowerCase(Locale.ROOT).indexOf(" as ");
                    if (as < 0) {
                        put(column, cursor, i);
                        continue;
                    }
                    String[] reference = column.substring(0, as).trim().split("\\.");
                    String key = reference[0].toUpperCase(Locale.ROOT);
                    String value = cursor.getString(i);
                    if (!values.containsKey(key) && value != null && !value.isEmpty() && !"0".equals(value)) {
                        try (Cursor row = target.rawQuery("SELECT Z_PK FROM " + reference[0] + " WHERE " + reference[1] + "=? LIMIT 1",
                                new String[]{value})) {
                            if (row.moveToFirst()) {
                                values.put(key, row.getInt(0));
                            }
                        }
                    }
                }
                target.insert(to, null, values);
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
    }

    /**
     * Copies the pictures of the legacy POIs matching where (a ZATTRACTION condition), linked to
     * their POI by its three ids.
     */
    void copyPois(String where) {
        copyTable("ZPICTURE", "ZPICTURE", "left join ZATTRACTION on ZATTRACTION.Z_PK=ZPICTURE.ZATTRACTION",
                new String[]{"ZPICTURE.ZIDSHARE", "ZPICTURE.ZIMAGEFILENAME", "ZPICTURE.ZCAPTION", "ZPICTURE.ZPOSITION",
                        "ZPICTURE.ZDATE", "ZPICTURE.ZLATITUDE", "ZPICTURE.ZLONGITUDE", "ZPICTURE.ZSHAREDAT", "ZPICTURE.ZUPDATEDAT",
                        "ZATTRACTION.ZIDMTRIP", "ZATTRACTION.ZIDSHARE", "ZATTRACTION.ZIDLOCAL"},
                new String[]{"ZIDSHARE", "ZIMAGEFILENAME", "ZCAPTION", "ZPOSITION", "ZDATE", "ZLATITUDE", "ZLONGITUDE",
                        "ZSHAREDAT", "ZUPDATEDAT", "ZPOI", "ZPOIIDSHARE", "ZPOIIDLOCAL"},
                "ZPICTURE.ZATTRACTION in (select Z_PK from ZATTRACTION where " + where + ")");
    }

    void close() {
        source.close();
    }

    private void put(String column, Cursor cursor, int index) {
        switch (cursor.getType(index)) {
            case Cursor.FIELD_TYPE_INTEGER:
                values.put(column, cursor.getLong(index));
                break;
            case Cursor.FIELD_TYPE_FLOAT:
                values.put(column, cursor.getDouble(index));
                break;
            case Cursor.FIELD_TYPE_BLOB:
                values.put(column, cursor.getBlob(index));
                break;
            case Cursor.FIELD_TYPE_NULL:
                values.putNull(column);
                break;
            default:
                values.put(column, cursor.getString(index));
        }
    }
}
