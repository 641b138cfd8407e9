package com.velbevik.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The guide database as the queries see it: plain SQL over one SQLite file, plus the static
 * cursor readers that take a column by its alias.
 */
public abstract class Database extends SQLiteOpenHelper {
    public final Context context;

    protected Database(Context context, String name, int version) {
        super(context, name, null, version);
        this.context = context;
    }

    public Cursor rawQuery(String sql, String[] args) {
        return getWritableDatabase().rawQuery(sql, args);
    }

    /** A whole SELECT statement, the same as rawQuery. */
    public Cursor query(String sql, String[] args) {
        return rawQuery(sql, args);
    }

    /** SELECT [DISTINCT] columns FROM table join [WHERE where] [ORDER BY orderBy]. */
    public Cursor query(String table, String join, String[] columns, String where, String[] args, String orderBy, boolean distinct) {
        StringBuilder sql = new StringBuilder("SELECT ");
        if (distinct) {
            sql.append("DISTINCT ");
        }
        sql.append(columns == null || columns.length == 0 ? "*" : String.join(", ", columns));
        sql.append(" FROM ").append(table);
        if (join != null) {
            sql.append(' ').append(join);
        }
        if (where != null && where.trim().length() > 0) {
            sql.append(" WHERE ").append(where);
        }
        if (orderBy != null && orderBy.trim().length() > 0) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        return rawQuery(sql.toString(), args);
    }

    public Cursor query(String table, String join, String[] columns, String where, String[] args, String orderBy) {
        return query(table, join, columns, where, args, orderBy, false);
    }

    public Cursor query(String table, String[] columns, String where, String[] args, String orderBy) {
        return query(table, null, columns, where, args, orderBy, false);
    }

    public Cursor query(String table, String[] columns, String where, String[] args) {
        return query(table, null, columns, where, args, null, false);
    }

    public long insert(String table, ContentValues values) {
        return getWritableDatabase().insert(table, null, values);
    }

    public long insertOrReplace(String table, ContentValues values) {
        return getWritableDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Nothing to set updates no row (the voyage sync's stamp may carry no values). */
    public int update(String table, String where, ContentValues values, String[] args) {
        return values.size() == 0 ? 0 : getWritableDatabase().update(table, values, where, args);
    }

    public int update(String table, String where, ContentValues values) {
        return update(table, where, values, null);
    }

    /** True when at least one row was deleted. */
    public boolean delete(String table, String where, String[] args) {
        return getWritableDatabase().delete(table, where, args) > 0;
    }

    public boolean delete(String table, String where) {
        return delete(table, where, null);
    }

    /** True when the table has a row matching where (all rows when where is null). */
    public boolean hasRows(String table, String where, String[] args) {
        String sql = "SELECT 1 FROM " + table + (where == null || where.trim().length() == 0 ? "" : " WHERE " + where) + " LIMIT 1";
        try (Cursor cursor = rawQuery(sql, args)) {
            return cursor != null && cursor.moveToFirst();
        }
    }

    public void execSql(String sql, String[] args) {
        if (args == null) {
            getWritableDatabase().execSQL(sql);
        } else {
            getWritableDatabase().execSQL(sql, args);
        }
    }

    public void execSql(String sql) {
        execSql(sql, null);
    }

    public void beginTransaction() {
        getWritableDatabase().beginTransaction();
    }

    /** Outside a transaction (the voyage sync closes some twice) there is nothing to mark. */
    public void setTransactionSuccessful() {
        if (getWritableDatabase().inTransaction()) {
            getWritableDatabase().setTransactionSuccessful();
        }
    }

    public void endTransaction() {
        if (getWritableDatabase().inTransaction()) {
            getWritableDatabase().endTransaction();
        }
    }

    // Cursor readers: a missing column or a NULL value gives 0 (or null for text).

    public static int getInt(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? 0 : cursor.getInt(index);
    }

    public static long getLong(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? 0L : cursor.getLong(index);
    }

    public static float getFloat(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? 0f : cursor.getFloat(index);
    }

    public static double getDouble(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? 0d : cursor.getDouble(index);
    }

    public static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? null : cursor.getString(index);
    }
}
