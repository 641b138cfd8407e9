/*
 * Replaces the stored per-guide POI exclusions with a new payload whose keys are guide SKUs and
 * whose values are arrays of POI ids. For each SKU, applyExclusions first updates POI visibility
 * from the exclusions already stored and then deletes them. After that, the new ids are saved as
 * ExcludedPoi records. A single flush runs after all SKUs.
 */
package com.velbevik.guide;

import android.database.DatabaseUtils;

import com.velbevik.database.DaoFactory;
import com.velbevik.database.Database;
import com.velbevik.dao.model.ExcludedPoi;
import com.velbevik.tools.ErrorLogger;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

public final class PoiExclusionSync {

    /**
     * A non-integer entry or a failing update throws out of the loop. Later SKUs and the final
     * flush are then skipped, and the error is only logged.
     */
    public static void importExclusions(JSONObject exclusionPayload, Database db) {
        try {
            Iterator<String> guideSkus = exclusionPayload.keys();
            DaoFactory daoFactory = DaoFactory.getInstance(db.context);
            while (guideSkus.hasNext()) {
                String guideSku = guideSkus.next();
                applyExclusions(guideSku, db);
                JSONArray items = exclusionPayload.optJSONArray(guideSku);
                for (int i = 0; items != null && i < items.length(); i++) {
                    ExcludedPoi exclusion = new ExcludedPoi();
                    exclusion.guideSku = guideSku;
                    exclusion.poiId = items.getInt(i);
                    daoFactory.save(exclusion, false);
                }
            }
            daoFactory.flush();
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
    }

    // Resets the visibility of the guide's previously excluded POIs by category, then drops the stored exclusions.
    private static void applyExclusions(String guideSku, Database db) {
        String quotedSku = DatabaseUtils.sqlEscapeString(String.valueOf(guideSku));
        // First update: excluded POIs that are active and hidden, and whose category is among the
        // guide's subject categories, become visible again.
        db.execSql("update zpoi set zhidden=0 where  zpoi.zidmtrip in( select ZEXCLUDEDPOI.ZPOIID from ZEXCLUDEDPOI  where    ZEXCLUDEDPOI.ZGUIDESKU="
                + quotedSku
                + " )  AND ZPOI.ZISACTIVE = 1   AND zpoi.ZHIDDEN  = 1    AND zpoi.zcategory IN (                SELECT zsubjectconfcategoryitem.ZCATEGORY                  FROM ZGUIDE                       LEFT JOIN                       zsubjectconfcategoryitem ON zsubjectconfcategoryitem.zsubjectconf = zguide.zsubjectconf                 WHERE ZGUIDE.zsku ="
                + quotedSku + "            ) ");
        // Second update: excluded, active POIs with a positive id that are not hidden (a null
        // counts as not hidden) and whose category lies outside those categories become hidden.
        // The two sets never overlap, so the order of the updates does not change the result.
        db.execSql("update zpoi set zhidden=1 where  zpoi.zidmtrip in( select ZEXCLUDEDPOI.ZPOIID from ZEXCLUDEDPOI  where     ZEXCLUDEDPOI.ZGUIDESKU="
                + quotedSku
                + " )  and zpoi.zidmtrip>0  AND ZPOI.ZISACTIVE = 1  AND ifnull(zpoi.ZHIDDEN, 0) != 1  and zpoi.zcategory not in  (               SELECT zsubjectconfcategoryitem.ZCATEGORY                FROM ZGUIDE                     left join zsubjectconfcategoryitem on zsubjectconfcategoryitem.zsubjectconf=zguide.zsubjectconf                WHERE                ZGUIDE.zsku="
                + quotedSku + " )");
        // Only the delete is guarded here; an error in either update propagates up to
        // importExclusions.
        try {
            db.delete("ZEXCLUDEDPOI", "   ZEXCLUDEDPOI.ZGUIDESKU=" + quotedSku + " ", null);
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
    }
}
