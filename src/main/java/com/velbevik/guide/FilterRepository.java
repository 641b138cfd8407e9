package com.velbevik.guide;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.velbevik.dao.model.item.CardItem;
import com.velbevik.database.Database;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.database.PoiQueries;
import com.velbevik.tools.ErrorLogger;

import java.util.ArrayList;

/**
 * The filter cards of the maps: one per subject the selected guide shows on its map (in its
 * configured order), the card type being the subject id. The user's choice is kept in
 * ZSUBJECT.ZISSELECTEDBYUSER, one subject at a time.
 */
public final class FilterRepository {

    private FilterRepository() {
    }

    /**
     * The filters in map order, each marked selected when the user picked its subject; empty when
     * the query fails.
     */
    public static ArrayList<CardItem> loadFilters(Database db) {
        final ArrayList<CardItem> filters = new ArrayList<>();
        final ArrayList<Integer> selected = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("SELECT ZIDMTRIP FROM ZSUBJECT WHERE ZISSELECTEDBYUSER = 1", null)) {
            while (cursor != null && cursor.moveToNext()) {
                selected.add(cursor.getInt(0));
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
        try (Cursor cursor = PoiQueries.querySubjectsForMap(db)) {
            while (cursor != null && cursor.moveToNext()) {
                final CardItem filter = new CardItem(Database.getInt(cursor, "ZSUBJECT_ZIDMTRIP"));
                filter.selected = selected.contains(filter.type);
                filters.add(filter);
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
        return filters;
    }

    /**
     * Makes the subject of this filter the only one the user selected.
     */
    public static void selectFilter(int type, Database db) {
        final ContentValues off = new ContentValues();
        off.put("ZISSELECTEDBYUSER", 0);
        final ContentValues on = new ContentValues();
        on.put("ZISSELECTEDBYUSER", 1);
        try {
            db.update("ZSUBJECT", "ZIDMTRIP != ?", off, new String[]{String.valueOf(type)});
            db.update("ZSUBJECT", "ZIDMTRIP = ?", on, new String[]{String.valueOf(type)});
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
    }

    /**
     * The subject's name in the guide language, "" when it is not on the map.
     */
    public static String getLabel(int type, Context context) {
        try (Cursor cursor = PoiQueries.querySubjectsForMap(DatabaseHelper.getInstance(context))) {
            while (cursor != null && cursor.moveToNext()) {
                if (Database.getInt(cursor, "ZSUBJECT_ZIDMTRIP") == type) {
                    final String name = Database.getString(cursor, "ZSUBJECT_TRANSLATION");
                    return name == null ? "" : name;
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
        return "";
    }
}
