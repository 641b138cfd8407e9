/*
 * Writes one trip description row into ZTRIPINFO through insertOrReplace, so an existing matching
 * row is replaced rather than duplicated.
 */
package com.velbevik.guide;

import android.content.ContentValues;

import com.velbevik.database.Database;
import com.velbevik.tools.ErrorLogger;

public final class TripInfo {
    public int idShare;
    public int tripIdShare;
    public String language;
    public String name;
    public String description;
    public String theme;

    /**
     * Returns true when insertOrReplace reports a value above zero. Any throwable, including the
     * one from a null tripInfo, is logged and gives false, and the ContentValues are cleared in
     * finally whatever the outcome.
     */
    public static boolean saveTripInfo(TripInfo tripInfo, Database db) {
        boolean inserted = false;

        ContentValues valuesToSave = new ContentValues();
        try {
            valuesToSave.put("ZDESC", tripInfo.description);
            valuesToSave.put("ZLANGUAGE", tripInfo.language);
            valuesToSave.put("ZNAME", tripInfo.name);
            valuesToSave.put("ZIDSHARE", tripInfo.idShare);
            valuesToSave.put("ZTHEME", tripInfo.theme);
            valuesToSave.put("ZTRIPIDSHARE", tripInfo.tripIdShare);
            inserted = db.insertOrReplace("ZTRIPINFO", valuesToSave) > 0;
        } catch (Throwable e) {
            ErrorLogger.log(e, false);
        } finally {
            valuesToSave.clear();
        }

        return inserted;
    }
}
