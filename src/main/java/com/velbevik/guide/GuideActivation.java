/*
 * Activates the guide named by a SKU by rewriting active and hidden flags in stages. First it
 * clears old active flags, then re-enables items recorded as active for the main voyage. Next it
 * turns off subjects whose ancillary stayed inactive, then copies affiliate ids onto ancillaries.
 * Finally it shows or hides the guide's POIs by the state of each ancillary, and hides POIs
 * excluded for this SKU. Each stage reads flags written by the one before, so their order matters.
 * getSubjectIds lists subject ids from the guide's subject configuration, merged with user picks
 * when guideOnly is false.
 */
package com.velbevik.guide;

import android.database.Cursor;

import com.velbevik.database.Database;
import com.velbevik.osm.bounds.RegionBounds;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.Tracer;

import java.util.ArrayList;

public final class GuideActivation {
    /**
     * Stages run in separate transactions, each committed before the next begins. Returns true
     * only when every stage ran without a Throwable.
     */
    public static boolean applyGuideActivation(String sku, Database database) {

        new Tracer('\0');
        // quotes doubled so the SKU can sit inside SQL string literals
        String escapedSku = String.valueOf(sku).replace("'", "''");
        try {

            database.beginTransaction();

            //First deactivate all previous active handled guides
            RegionBounds.markMainCity( sku,"city_area", database);
            RegionBounds.markMainCity( sku,"city", database);

            // Subjects are cleared only when they belong to this guide's subject configuration and
            // a main voyage with a positive id exists; ancillaries and article categories below
            // are reset for all rows.
            database.execSql("update zsubject" +
                    " set zisactive=0 where zisactive=1 " +
                    " and zsubject.zidmtrip in (" +
                    "select distinct ZSUBJECTCONFITEM.zsubject from zguide " +
                    " left join ZSUBJECTCONFITEM on ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF " +
                    " left join zsubject on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject " +
                    " where ifnull((select zidmtrip from zvoyage where zismain=1),-1) > 0 " +
                    " and  ZGUIDE.zsku='" + escapedSku + "' " +
                    " )");
            database.execSql("update zAncillary set zisactive=0 where zisactive=1 ");
            database.execSql("update ZArticleCategory set ZISACTIVE=0 where ZISACTIVE=1 ");
            database.setTransactionSuccessful();
            database.endTransaction();


            database.beginTransaction();

            //Check active user items
            database.execSql(" update ZANCILLARY set ZISACTIVE=1 WHERE ZIDMTRIP IN ("
                            +   " select ZACTIVEITEM.ZIDMTRIP FROM ZACTIVEITEM WHERE ZVOYAGEID IN ("
                            +   " select zvoyage.zidmtrip FROM zvoyage WHERE zvoyage.zismain=1 LIMIT 1)"
                            +   " AND ZISACTIVE=1"
                            +   " AND ZACTIVEITEMTYPE='Ancillary' "
                            + ")");
            database.execSql(" update ZSUBJECT set ZISACTIVE=1 WHERE ZIDMTRIP IN ("
                            +   " select ZACTIVEITEM.ZIDMTRIP FROM ZACTIVEITEM WHERE ZVOYAGEID IN ("
                            +   " select zvoyage.zidmtrip FROM zvoyage WHERE zvoyage.zismain=1 LIMIT 1)"
                            +   " AND ZISACTIVE=1"
                            +   " AND ZACTIVEITEMTYPE='Subject'"
                            + ")");

            //zArticles
            database.execSql("update ZArticleCategory set ZISACTIVE=1 " +
                    "WHERE ZIDMTRIP IN (" +
                    "select ZACTIVEITEM.ZIDMTRIP " +
                    "FROM ZACTIVEITEM " +
                    "WHERE ZVOYAGEID IN " +
                    "(select zvoyage.zidmtrip FROM zvoyage " +
                    "WHERE zvoyage.zismain=1 LIMIT 1) " +
                    "AND ZISACTIVE=1 " +
                    "AND ZACTIVEITEMTYPE='ArticleCategory'" +
                    ")");


            database.setTransactionSuccessful();
            database.endTransaction();


            database.beginTransaction();

            //Disable inactive previous subjects
            database.execSql("update ZSUBJECT " +
                    "set ZISACTIVE=0 " +
                    "WHERE ZISACTIVE=1 and ZANCILLARY>0 " +
                    " AND ZANCILLARY NOT IN ( " +
                    "SELECT ZIDMTRIP " +
                    "FROM ZANCILLARY where ZISACTIVE=1" +
                    ")" +
                    " and zsubject.zidmtrip in ( " +
                    "select distinct ZSUBJECTCONFITEM.zsubject from zguide " +
                    " left join ZSUBJECTCONFITEM on ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF  " +
                    " left join zsubject on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject " +
                    " where ZGUIDE.zsku='" + escapedSku + "' " +
                    " )");
            database.setTransactionSuccessful();
            database.endTransaction();


            database.beginTransaction();

            // Affiliate ids come from the main voyage's Ancillary active items. An ancillary with
            // no matching item gets NULL, because the scalar subqueries return NULL.
            database.execSql("update zancillary set " +
                    "ZAFFILIATE_ID=(select ZAFFILIATEID " +
                    "from zactiveitem " +
                    "where zvoyageid=( select zvoyage.zidmtrip " +
                    "from zvoyage where zvoyage.zismain=1 limit 1) and zactiveitemtype='Ancillary' " +
                    "and zancillary.zidmtrip=zactiveitem.zidmtrip " +
                    "), ZAFFILIATE_SUB_ID=(select ZAFFILIATESUBID " +
                    "from zactiveitem " +
                    "where zvoyageid=( select zvoyage.zidmtrip " +
                    "from zvoyage where zvoyage.zismain=1 limit 1) and zactiveitemtype='Ancillary' " +
                    "and zancillary.zidmtrip=zactiveitem.zidmtrip " +
                    " )");
            database.setTransactionSuccessful();
            database.endTransaction();


            // POI


            String selectSql = " SELECT  zancillary.zisactive ,"
                    + " zancillary.zidmtrip"
                    + " FROM"
                    + " zancillary "
                    + " LEFT JOIN ZSOURCECONFITEM ON ZSOURCECONFITEM.zsourcetype=zancillary.zsourcetype"
                    + " LEFT JOIN ZGUIDE ON ZGUIDE.ZSOURCECONF =ZSOURCECONFITEM.ZSOURCECONF"
                    + " WHERE "
                    + " zguide.zsku='" + escapedSku + "'"
                    + " AND zancillary.zsourcetype>0 ";

           try(Cursor cursor = database.rawQuery(selectSql, null)) {
               // One transaction covers all POI updates from the loop; the finally block commits
               // it even when an exception ends the loop early, so updates already run are kept.
               database.beginTransaction();
                while (cursor != null && cursor.moveToNext()) {

                    boolean enabled = false;
                    if (cursor.getInt(0) == 1) enabled = true;

                    // Only rows that need to change are touched, and only for POIs of active
                    // subjects. For example, an active ancillary 7 yields "zhidden=0 ... AND
                    // zancillary.zidmtrip=7 AND ( ZPOI.zhidden=1))". An inactive one sets
                    // zhidden=1 where it was 0, NULL or empty.
                    selectSql = "update ZPOI set zhidden="
                            + ((enabled) ? "0" : "1")
                            + " WHERE ZPOI.z_pk in ( "
                            + "SELECT distinct ZPOI.z_pk FROM zguide"
                            + " left join zcity city on city.zguide=zguide.zidmtrip "
                            + " left join zpoi on zpoi.zcity=city.zidmtrip "
                            + " left join zsubject on zsubject.zidmtrip=zpoi.zsubject "
                            + " LEFT JOIN zsource ON (ZSOURCE.ZMODELTYPE='poi' "
                            + " AND ZSOURCE.ZMODELID=ZPOI.zidmtrip) "
                            + " LEFT JOIN zsourcetype ON zsourcetype.zidmtrip=zsource.zsourcetype "
                            + "LEFT JOIN zancillary ON zancillary.zidmtrip=zsourcetype.zancillary "
                            + "LEFT JOIN ZSOURCECONFITEM ON ZSOURCECONFITEM.zsourcetype=zsourcetype.zidmtrip "
                            + " WHERE "
                            + " zguide.zsku='" + escapedSku + "'"
                            + " AND zsubject.zisactive=1 "
                            + " AND ZGUIDE.ZSOURCECONF =ZSOURCECONFITEM.ZSOURCECONF "
                            + " AND zancillary.zidmtrip=" + cursor.getInt(1)
                            + " AND  ( ZPOI.zhidden="
                            + ((enabled) ? "1" : "0 OR ifnull( ZPOI.zhidden , '') = '' ")
                            + "))";


                    database.execSql(selectSql);

                }
            }
            catch(Exception ex){
                ErrorLogger.log(ex, false);
            }
            finally {
                database.setTransactionSuccessful();
                database.endTransaction();
            }

            // Runs after the POI loop, so POIs excluded for this SKU end up hidden even if the
            // loop unhid them.
            database.execSql("update ZPOI set zhidden=1 WHERE ZISACTIVE=1 "
                    + " and ZPOI.zidmtrip in ( select"
                    + " ZEXCLUDEDPOI.ZPOIID from ZEXCLUDEDPOI "
                    + " where  ZEXCLUDEDPOI.ZGUIDESKU='"
                    + escapedSku + "' ) ");
            return true;
        }

        catch (Throwable ex) {
            ErrorLogger.log(ex, false);
        }

        return false;
    }

    /**
     * Never returns null: on a failed query the list holds the ids read before the error, possibly
     * none.
     */
    public static ArrayList<Integer> getSubjectIds(String sku, boolean guideOnly, Database database) {
        ArrayList<Integer> ret = new ArrayList<>();
        // quotes doubled so the SKU can sit inside SQL string literals
        String escapedSku = String.valueOf(sku).replace("'", "''");
        String selectSql = null;
        try {
            // With guideOnly, only active subjects in the guide's configuration are returned.
            // Otherwise the default half of the union applies only when no main voyage exists, so
            // with a main voyage the result is just the user's picks.
            if (guideOnly) {
                selectSql = " select distinct ZSUBJECTCONFITEM.zsubject  from zguide " +
                        " left join ZSUBJECTCONFITEM on ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF " +
                        " left join zsubject on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject " +
                        " where ZGUIDE.zsku='" + escapedSku + "' and zsubject.zisactive=1 ";
            } else {

                // The guide's config is part of the join condition, so a picked subject outside it
                // has a NULL zsubject. The IS NOT NULL check drops such rows. Subjects named
                // in the ZDATA of inactive Ancillary items are removed as well. UNION removes
                // duplicates between the two parts.
                selectSql =
                        // User defined
                        " SELECT ZSUBJECTCONFITEM.zsubject " +
                                " FROM ZACTIVEITEM " +
                                " LEFT JOIN zvoyage ON zvoyage.zismain=1 " +
                                " LEFT JOIN zguide ON zguide.zsku='" + escapedSku + "' " +
                                " LEFT JOIN ZSUBJECTCONFITEM ON ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF " +
                                " AND ZSUBJECTCONFITEM.zsubject=ZACTIVEITEM.ZIDMTRIP " +
                                " WHERE ZACTIVEITEM.ZVOYAGEID=zvoyage.zidmtrip " +
                                " AND ZACTIVEITEM.ZISACTIVE=1 " +
                                " AND ZACTIVEITEM.ZACTIVEITEMTYPE='Subject' " +
                                " AND ZSUBJECTCONFITEM.zsubject IS NOT NULL " +
                                " AND ZSUBJECTCONFITEM.zsubject not in " +
                                " (" +
                                " SELECT ZACTIVEITEM.ZDATA " +
                                " FROM ZACTIVEITEM " +
                                " WHERE ifnull(ZACTIVEITEM.ZDATA,'')!='' " +
                                " AND ZVOYAGEID =zvoyage.zidmtrip " +
                                " AND ZISACTIVE=0 " +
                                " AND ZACTIVEITEMTYPE='Ancillary')" +

                                // Default


                                " union " + " select distinct ZSUBJECTCONFITEM.zsubject  from zguide " +
                                " left join ZSUBJECTCONFITEM on ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF " +
                                " left join zsubject on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject " +
                                " where  ifnull((select zidmtrip from zvoyage where zismain=1),-1) ==-1" +
                                " and ZGUIDE.zsku='" + escapedSku + "' and zsubject.zisactive=1 ";

            }
            // Query errors are caught here, so the caller still gets the partly filled list.
            try(Cursor cursor = database.rawQuery(selectSql, null)) {
                while (cursor != null && cursor.moveToNext()) ret.add(cursor.getInt(0));
            } catch (Exception ex) {
                ErrorLogger.log(ex, false);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex, false);
        }
        return ret;
    }



}
