/*
 * Decides whether a subject's list is sorted ascending for a given sort key. The answer comes from
 * the default sort-key item of either the subject's own configuration or the selected guide's. The
 * single static method runs one SQL query and returns 1 for a blank key, a subject id of 0 or
 * less, no row, a different default key, or any error.
 */
package com.velbevik.guide;

import android.database.Cursor;

import com.velbevik.database.Database;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;

/**
 * Sort-key ascend/descend queries.
 */
public final class SortKeyQueries {

    /** Returns the ascend flag of the subject's default sort key if it matches the given key, else 1. */
    public static int getSortAscend(int subject_id, String sort_key, Database database) {
        int ascend = 1;
        if(!StringUtils.isEmpty(sort_key) && subject_id >0) {
            try {
                // The subject's own default item is used unless its ZIDMTRIP is below 1, null or
                // empty; in that case the selected guide's default item is used. The same CASE
                // picks which zsortkey row is joined, so ASCEND and the key name always come from
                // the same item.
                String query = "SELECT   CASE WHEN SUBJECTSORTKEYCONFITEM.ZIDMTRIP<1 " +
                        "OR ifnull( SUBJECTSORTKEYCONFITEM.ZIDMTRIP , '') = ''  THEN SORTKEYCONFITEMDEFAULT.ZASCEND  ELSE SUBJECTSORTKEYCONFITEM.ZASCEND  END  as ASCEND ,zsortkey.zsortkey  " +
                        "FROM zsubject  " +
                        "left join zguide on zguide.zisselected = 1 " +
                        "LEFT JOIN ZSUBJECTCONFITEM ON zsubject.zidmtrip = ZSUBJECTCONFITEM.zsubject " +
                        "LEFT JOIN ZSORTKEYCONFITEM SORTKEYCONFITEMDEFAULT ON SORTKEYCONFITEMDEFAULT.ZSORTKEYCONF=zguide.ZSORTKEYCONF  AND SORTKEYCONFITEMDEFAULT.ZDEFAULTKEY=1 " +
                        "LEFT JOIN ZSORTKEYCONFITEM SUBJECTSORTKEYCONFITEM ON SUBJECTSORTKEYCONFITEM.ZSORTKEYCONF=zsubject.ZSORTKEYCONF  AND SUBJECTSORTKEYCONFITEM.ZDEFAULTKEY=1 " +
                        "LEFT JOIN zsortkey ON  CASE WHEN SUBJECTSORTKEYCONFITEM.ZIDMTRIP<1 OR ifnull( SUBJECTSORTKEYCONFITEM.ZIDMTRIP , '') = ''  THEN zsortkey.zidmtrip=SORTKEYCONFITEMDEFAULT.ZSORTKEY  ELSE zsortkey.zidmtrip=SUBJECTSORTKEYCONFITEM.ZSORTKEY  END " +
                        " where  zsubject.zidmtrip= ? ";
                try (Cursor cursor = database.rawQuery(query, new String[] { String.valueOf(subject_id) })) {
                    if (cursor != null && cursor.moveToFirst()) {
                        // Only the first row is read. The key name is compared ignoring case, so
                        // "Name" matches "name", and any other key leaves the default of 1.
                        if (sort_key.equalsIgnoreCase(cursor.getString(1)))
                            ascend = cursor.getInt(0);
                    }
                }
            } catch (Exception e) {
                ErrorLogger.log(e, false);
            }
        }
        return ascend;
    }
}
