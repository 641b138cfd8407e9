/*
 * Static helpers over the airline company tables: one removes rows tied to a voyage's
 * destinations, one adds a URL row for a destination and language, and one builds a ranked search
 * cursor over airlines by IATA code and name. Failures in the delete and search helpers are logged
 * and turned into false or null, while the insert helper has no catch of its own.
 */
package com.velbevik.guide;

import android.content.ContentValues;
import android.database.Cursor;

import com.velbevik.database.Database;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;

public final class AirlineCompanyQueries {
    /**
     * Removes every ZAIRLINECOMPANY row whose ZDESTINATIONS value is the primary key of a
     * destination of this voyage; it returns false only when the delete throws, so a voyage with
     * no matching rows still gives true.
     */
    public static boolean deleteAirlineCompaniesByVoyage(int voyage_id,Database db){
        try {
            db.delete("ZAIRLINECOMPANY", "ZDESTINATIONS in (select z_pk from zdestinations where zvoyageid= ? ) ", new String[] {
                    String.valueOf(voyage_id) });
        } catch (Throwable e1) {
            ErrorLogger.log(e1, false);
            return false;
        }
        return true;
    }

    /**
     * Passes a new row to db.insert rather than changing an existing one, and reports success when
     * the returned row id is greater than zero; anything db.insert throws reaches the caller.
     */
    public static boolean updateAirlineCompanyUrl(Database db,String url, int destination_id, String language) {
        ContentValues values=new ContentValues();
        values.put("ZDESTINATIONS", destination_id);
        values.put("zlanguage", language);
        values.put("ZURL", url);

        return db.insert("ZAIRLINECOMPANY", values)>0;
    }

    /**
     * A null or empty query lists recent airlines by name; otherwise results fall into three
     * tiers: 1 when the IATA code starts with the query, 2 when the name starts with it, 3 when
     * the name contains it elsewhere. For query "ba", an airline with code BA is tier 1, Bangkok
     * Airways with another code is tier 2, and Alba Air is tier 3.
     */
    public static Cursor queryAirlineCompanies(String query, Database db) {
        try {
            if (StringUtils.isEmpty(query)) {
                return db.rawQuery("SELECT ZAIRLINECOMPANIES.zidmtrip as _id  , ZAIRLINECOMPANIES.ZIATA as IATA  , ZAIRLINECOMPANIES.ZAIRLINE_NAME as AIRLINE_NAME  , ZAIRLINECOMPANIES.ZICAO  FROM ZAIRLINECOMPANIES  WHERE ZAIRLINECOMPANIES.ZRECENT = 1  order by  ZAIRLINECOMPANIES.zairline_name asc", (String[])null);
            }

            // escape quotes for the SQL literals below
            query = query.replace("'", "''");

            String iataQuery="SELECT  ZAIRLINECOMPANIES.zidmtrip as _id, ZAIRLINECOMPANIES.ZIATA as IATA , ZAIRLINECOMPANIES.ZAIRLINE_NAME as AIRLINE_NAME, ZAIRLINECOMPANIES.ZICAO , 1 as filter  FROM ZAIRLINECOMPANIES  WHERE ZAIRLINECOMPANIES.ZIATA like '" + query + "%'  order by  ZAIRLINECOMPANIES.ZIATA asc";
            String airlineStartQuery="SELECT  ZAIRLINECOMPANIES.zidmtrip as _id, ZAIRLINECOMPANIES.ZIATA as IATA, ZAIRLINECOMPANIES.ZAIRLINE_NAME as AIRLINE_NAME, ZAIRLINECOMPANIES.ZICAO, 2 as filter  FROM ZAIRLINECOMPANIES  WHERE ZAIRLINECOMPANIES.ZIATA not like '" + query + "%'  AND ZAIRLINECOMPANIES.zairline_name like '" + query + "%'  order by  ZAIRLINECOMPANIES.zairline_name asc";
            String airlineContainsQuery="SELECT  ZAIRLINECOMPANIES.zidmtrip as _id, ZAIRLINECOMPANIES.ZIATA as IATA , ZAIRLINECOMPANIES.ZAIRLINE_NAME as AIRLINE_NAME , ZAIRLINECOMPANIES.ZICAO, 3 as filter FROM ZAIRLINECOMPANIES  WHERE ZAIRLINECOMPANIES.ZIATA not like '" + query + "%'  AND ZAIRLINECOMPANIES.zairline_name like '%" + query + "%'  AND ZAIRLINECOMPANIES.zairline_name not like '" + query + "%'  order by  ZAIRLINECOMPANIES.zairline_name asc";

            // UNION removes only identical rows, and rows from different tiers differ in filter,
            // so the NOT LIKE conditions are what keep an airline in a single tier; the outer
            // ORDER BY sets the final order by tier, then by IATA in tier 1 and by name in the
            // others.
            return db.rawQuery("SELECT * FROM (  SELECT * FROM ( " + iataQuery + " )  union  SELECT * FROM ( " + airlineStartQuery + " )  union  SELECT * FROM ( " + airlineContainsQuery + "))  order by  filter, CASE WHEN filter=1 THEN IATA else AIRLINE_NAME end ", (String[]) null);
        } catch (Throwable e) {
            // Callers get null on failure and must check before using the cursor.
            ErrorLogger.log(e, false);
            return null;
        }
    }


}
