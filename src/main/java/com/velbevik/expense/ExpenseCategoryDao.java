package com.velbevik.expense;

import android.content.ContentValues;

import com.velbevik.database.Database;
import com.velbevik.tools.ErrorLogger;

import org.json.JSONObject;

public final class ExpenseCategoryDao
{
    private ExpenseCategoryDao()
    {
    }

    /**
     * Links an expense category of the server's JSON to a voyage, as ZPMCRELATION does for payment
     * modes. Returns true only when the insert reports a positive row id.
     */
    public static boolean insertCategoryRelation(final Database db, final JSONObject item, final int voyageId)
    {
        try
        {
            ContentValues values = new ContentValues();
            values.put("ZEXPENSECATEGORIES", item.optInt("id"));
            values.put("ZVOYAGEID", voyageId);
            values.put("ZACTIVE", item.optBoolean("active") ? 1 : 0);
            return db.insert("ZECRELATION", values) > 0;
        }
        catch (Exception e)
        {
            ErrorLogger.log(e, false);
        }
        return false;
    }
}
