/*
 * Static helpers over the payment-mode relation table: one stores a JSON payment mode as a row
 * linked to a trip, and the other reads the modes back with translated names. Both log failures
 * and return false or null instead of throwing.
 */
package com.velbevik.expense;

import android.content.ContentValues;
import android.database.Cursor;

import com.velbevik.database.Database;
import com.velbevik.database.PoiSqlColumns;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.ErrorLogger;

public final class ExpenseDao
{
    public static boolean insertPaymentModeRelation(int tripId, org.json.JSONObject item, final Database db)
    {
        try
        {
            ContentValues values = new ContentValues();
            values.put("ZPAYMENTMODES", item.optInt("id"));
            values.put("ZVOYAGEID", tripId);
            // Any value that optBoolean does not read as true, including a missing key, is stored
            // as 0.
            values.put("ZACTIVE", item.optBoolean("active") ? 1 : 0);
            long rowId = db.insert("ZPMCRELATION", values);

            // The insert counts as a success only when the returned row id is positive.
            return rowId > 0;
        }
        catch (Exception e)
        {
            ErrorLogger.log(e, false);
        }
        return false;
    }

    public static Cursor queryPaymentModes(final Database db)
    {
        try
        {
            // Lists only relation rows with a ZVOYAGEID of -1 and a positive mode id, joined to
            // the mode and to its translation in the current app language. The name falls back
            // from the translation to the base name and drives the ascending sort.
            String query = "select  " +
                                   // fields
                                   PoiSqlColumns.coalesceTwo("ztranslation.zname", "ZPAYMENTMODES.ZNAME") +
                                   " as ZPAYMENTMODES_ZNAME ,ZPAYMENTMODES.ZIDMTRIP as ZPAYMENTMODES_ZIDMTRIP,  ZPAYMENTMODES.ZSYMBOL as ZPAYMENTMODES_ZSYMBOL  from ZPMCRELATION  left join zguide on zguide.zisselected=1  left join ZPAYMENTMODES on ZPAYMENTMODES.zidmtrip=ZPMCRELATION.ZPAYMENTMODES  left join ZTRANSLATION on ZTRANSLATION.ZMODELID=ZPAYMENTMODES.zidmtrip and ztranslation.zmodeltype='payment_modes'  and ztranslation.zlanguage = '" +
                                   AppPreferences.getLanguageCode(db.context) +
                                   // where conditions and order
                                   "' where  ZPMCRELATION.ZPAYMENTMODES>0 and ZPMCRELATION.ZVOYAGEID=-1 order by ZPAYMENTMODES_ZNAME asc ";
            // The caller owns the returned cursor and must close it.
            return db.rawQuery(query, (String[]) null);
        }
        catch (Exception e)
        {
            ErrorLogger.log(e, false);
        }
        return null;
    }
}
