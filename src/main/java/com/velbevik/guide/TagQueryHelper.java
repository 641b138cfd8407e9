/*
 * Reads and changes which tags are selected, for tour subjects and for points of interest. Lookup
 * queries come from buildTagQuery, which has three cases: points related to a target point, the
 * cancel case, and the plain subject case. isNoTagMatch runs the lookup form, and
 * updateTagSelection uses its answer to flip ZISSELECTED on every matching tag at once.
 * queryCategoryTags lists the same tour tags with translated names for display, and
 * hasMultipleCategories counts its rows. Every database call catches its own exception, logs it
 * without rethrowing, and falls back to null, true or false.
 */
package com.velbevik.guide;

import android.content.ContentValues;
import android.database.Cursor;
import com.velbevik.database.Database;
import com.velbevik.database.PoiSqlColumns;
import com.velbevik.database.SqlFilters;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.ErrorLogger;

public final class TagQueryHelper {

    /**
     * Returns the first column of the first row, which is the visit tags subquery built by
     * TripVisit for the current language. Rows are limited to the main trip, its current day
     * number and the visit whose zpoiidshare equals poiIdShare. The result is null when no row
     * matches or the query throws. zguide is joined on zguidetype only, so several rows can come
     * back, but only the first is read.
     */
    public static String queryVisitField(int poiIdShare, Database db) {
        try (Cursor cursor = db.rawQuery(
                " select  " +
                        TripVisit.buildVisitTagsSubquery(AppPreferences.getLanguageCode(db.context)) +
                        " from ztrip  " +
                        "left JOIN ZVISIT ON ztrip.z_pk=ZVISIT.ztrip " +
                        " left join zperiodtype on ZVISIT.zperiodtype=ZPERIODTYPE.zidmtrip " +
                        " left join zguide on zguide.zguidetype ='app' " +
                        "  where  " +
                        "ztrip.zismain=1 " +
                        " AND zvisit.zdaynumber = ztrip.ZCURRENTDAYNUMBER  " +
                        "and zvisit.zpoiidshare = " + poiIdShare, null)) {
            // The cursor is closed by try-with-resources. The null check covers a rawQuery that
            // hands back no cursor.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
        return null;
    }

    /**
     * Sets ZISSELECTED to one shared value on a whole set of tags with a single UPDATE. The set is
     * either the tags of points related to topoiid or the tags of subject tagId.
     */
    public static void updateTagSelection(int tagId, boolean isCancel, int topoiid, Database database, Boolean flag) {
        try {
            ContentValues values = new ContentValues();
            // A non-null flag decides outright, and true means select. With flag null the method
            // toggles: if isNoTagMatch finds an unselected tag (returns false), every tag is set
            // to 1; otherwise every tag is set to 0. Example: one matching tag still has
            // ZISSELECTED = 0, so the lookup returns its id, deselect is false, and selected
            // becomes 1.
            boolean deselect = flag != null
                    ? !flag
                    : isNoTagMatch(tagId, isCancel, topoiid, database);
            int selected = deselect ? 0 : 1;
            values.put("ZISSELECTED", selected);
            // In this branch tagId and isCancel play no part in the UPDATE. Tags are reached
            // through ZPOIRELATION rows whose ztopoi equals topoiid, and these must also carry the
            // fixed zmodeltag.ztag value in the WHERE clause.
            if (topoiid > 0) {
                // "TAGTO.ZISSELECTED != selected" limits the update to rows whose value will
                // actually change. GROUP BY gives one row per tag, whether the tag was reached
                // through zmodelid or through ZMODELIDSHARE.
                database.update("ztag",
                        "ztag.zidmtrip in ( SELECT TAGTO.zidmtrip   FROM zsubject        " +
                                "LEFT JOIN        ZSUBJECTCONFITEM ON zsubject.zidmtrip = ZSUBJECTCONFITEM.zsubject        " +
                                "LEFT JOIN        zguide ON zguide.zsubjectconf = ZSUBJECTCONFITEM.zsubjectconf        " +
                                "LEFT JOIN       ZCITY CITY ON zguide.zidmtrip = CITY.zguide        " +
                                "LEFT JOIN       zpoi ON zpoi.zcity = city.zidmtrip  LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip   " +
                                "LEFT JOIN zmodeltag ON (CASE WHEN zmodeltag.ZMODELIDSHARE > 0 THEN zmodeltag.ZMODELIDSHARE = zpoi.zidshare  ELSE zmodeltag.zmodelid = zpoi.zidmtrip END) AND zmodeltag.zmodeltype = 'poi'         " +
                                "LEFT JOIN       zmodeltag MODELTAGTO ON MODELTAGTO.zmodelid = zpoi.zidmtrip AND                                MODELTAGTO.zmodeltype = 'poi'       " +
                                "LEFT JOIN       zmodeltag MODELTAGTOIDSHARE ON MODELTAGTOIDSHARE.ZMODELIDSHARE = zpoi.zidshare AND                                       MODELTAGTOIDSHARE.zmodeltype = 'poi'       " +
                                "LEFT JOIN       ZTAGCONFITEM ON ZTAGCONFITEM.ztagconf = zguide.ztagconf AND                        (ZTAGCONFITEM.ztag = MODELTAGTO.ztag OR                         ZTAGCONFITEM.ztag = MODELTAGTOIDSHARE.ztag)        " +
                                "LEFT JOIN       ztag TAGTO ON MODELTAGTO.ztag = TAGTO.zidmtrip OR                      MODELTAGTOIDSHARE.ztag = TAGTO.zidmtrip         " +
                                "WHERE  zguide.zisselected = 1   AND TAGTO. ZISSELECTED != " + selected +
                                "     AND  ZTAGCONFITEM.ztag > 0    AND    TAGTO.zidmtrip>0       AND  ZTAGCONFITEM.ztag > 0         " +
                                "AND zpoi.zsubject = zsubject.zidmtrip        AND  ZPOI.ZISACTIVE = 1       AND   ifnull(zpoi.ZHIDDEN, 0) != 1    " +
                                "AND ZPOIRELATION.ztopoi =" + topoiid +
                                " AND zmodeltag.ztag =202 GROUP BY CASE WHEN MODELTAGTO.ztag > 0 THEN MODELTAGTO.ztag ELSE MODELTAGTOIDSHARE.ztag END)",
                        values);
            } else {
                // Same shape as the other branch, but it is keyed on zsubject.zidmtrip = tagId
                // with no point relation. It requires that at least one of the two model-tag joins
                // found a tag.
                database.update("ztag",
                        "ztag.zidmtrip in ( SELECT TAGTO.zidmtrip   FROM zsubject       " +
                                "LEFT JOIN       ZSUBJECTCONFITEM ON zsubject.zidmtrip = ZSUBJECTCONFITEM.zsubject       " +
                                "LEFT JOIN       zguide ON zguide.zsubjectconf = ZSUBJECTCONFITEM.zsubjectconf       " +
                                "LEFT JOIN       ZCITY CITY ON zguide.zidmtrip = CITY.zguide       " +
                                "LEFT JOIN       zpoi ON zpoi.zcity = city.zidmtrip       " +
                                "LEFT JOIN       zmodeltag MODELTAGTO ON MODELTAGTO.zmodelid = zpoi.zidmtrip AND                                MODELTAGTO.zmodeltype = 'poi'       " +
                                "LEFT JOIN       zmodeltag MODELTAGTOIDSHARE ON MODELTAGTOIDSHARE.ZMODELIDSHARE = zpoi.zidshare AND                                       MODELTAGTOIDSHARE.zmodeltype = 'poi'       " +
                                "LEFT JOIN       ZTAGCONFITEM ON ZTAGCONFITEM.ztagconf = zguide.ztagconf AND                        (ZTAGCONFITEM.ztag = MODELTAGTO.ztag OR                         ZTAGCONFITEM.ztag = MODELTAGTOIDSHARE.ztag)        " +
                                "LEFT JOIN       ztag TAGTO ON MODELTAGTO.ztag = TAGTO.zidmtrip OR                      MODELTAGTOIDSHARE.ztag = TAGTO.zidmtrip         " +
                                "WHERE zguide.zisselected = 1   AND TAGTO. ZISSELECTED != " + selected +
                                "     AND  ZTAGCONFITEM.ztag > 0        AND  TAGTO.zidmtrip > 0        AND zsubject.zidmtrip = " + tagId +
                                "         AND zpoi.zsubject = zsubject.zidmtrip        AND  ZPOI.ZISACTIVE = 1        AND  ifnull(zpoi.ZHIDDEN, 0) != 1         " +
                                "AND (MODELTAGTO.ztag > 0 OR         MODELTAGTOIDSHARE.ztag)  GROUP BY CASE WHEN MODELTAGTO.ztag > 0 THEN MODELTAGTO.ztag ELSE MODELTAGTOIDSHARE.ztag END)",
                        values);
            }
        } catch (Exception e) {
            // A failure here leaves the tags as they were and is only logged, so the caller gets
            // no signal that the update did not happen.
            ErrorLogger.log(e, false);
        }
    }

    /**
     * Runs the lookup form of buildTagQuery (isUpdate false). It returns true when no row comes
     * back, when the first column is 0 or less, or when the query throws. So true means "no
     * unselected tag found". Any error therefore looks like "nothing left to select" to
     * updateTagSelection.
     */
    public static boolean isNoTagMatch(int tagId, boolean isCancel, int topoiid, Database database) {
        try (Cursor cursor = database.rawQuery(buildTagQuery(tagId, isCancel, topoiid, false), null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0) <= 0;
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
        return true;
    }

    /**
     * Builds a query over the subject's tags; with isUpdate set it yields a check
     * whether the counted tags are not all selected, otherwise a single unselected tag lookup.
     */
    public static String buildTagQuery(int tagId, boolean isCancel, int topoiid, boolean isUpdate) {
        String query;
        // topoiid > 0 wins over both flags. The same single-row lookup of an unselected tag is
        // returned whatever isCancel, isUpdate or tagId are.
        if (topoiid > 0) {
            return "  SELECT TAGTO.zidmtrip   FROM zsubject       " +
                    "LEFT JOIN       ZSUBJECTCONFITEM ON zsubject.zidmtrip = ZSUBJECTCONFITEM.zsubject       " +
                    "LEFT JOIN       zguide ON zguide.zsubjectconf = ZSUBJECTCONFITEM.zsubjectconf       " +
                    "LEFT JOIN       ZCITY CITY ON zguide.zidmtrip = CITY.zguide       " +
                    "LEFT JOIN       zpoi ON zpoi.zcity = city.zidmtrip LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip  " +
                    "LEFT JOIN zmodeltag ON (CASE WHEN zmodeltag.ZMODELIDSHARE > 0 THEN zmodeltag.ZMODELIDSHARE = zpoi.zidshare  ELSE zmodeltag.zmodelid = zpoi.zidmtrip END) AND zmodeltag.zmodeltype = 'poi'         " +
                    "LEFT JOIN       zmodeltag MODELTAGTO ON MODELTAGTO.zmodelid = zpoi.zidmtrip AND                                MODELTAGTO.zmodeltype = 'poi'       " +
                    "LEFT JOIN       zmodeltag MODELTAGTOIDSHARE ON MODELTAGTOIDSHARE.ZMODELIDSHARE = zpoi.zidshare AND                                       MODELTAGTOIDSHARE.zmodeltype = 'poi'       " +
                    "LEFT JOIN       ZTAGCONFITEM ON ZTAGCONFITEM.ztagconf = zguide.ztagconf AND                        (ZTAGCONFITEM.ztag = MODELTAGTO.ztag OR                         ZTAGCONFITEM.ztag = MODELTAGTOIDSHARE.ztag)        " +
                    "LEFT JOIN       ztag TAGTO ON MODELTAGTO.ztag = TAGTO.zidmtrip OR                      MODELTAGTOIDSHARE.ztag = TAGTO.zidmtrip         " +
                    "WHERE zguide.zisselected = 1   AND TAGTO. ZISSELECTED != 1  AND    TAGTO.zidmtrip>0       AND  ZTAGCONFITEM.ztag > 0         " +
                    "AND zpoi.zsubject = zsubject.zidmtrip        AND  ZPOI.ZISACTIVE = 1       AND   ifnull(zpoi.ZHIDDEN, 0) != 1    " +
                    "AND ZPOIRELATION.ztopoi =" + topoiid + " AND zmodeltag.ztag =202 limit 1 ";
        }
        // The cancel case works on active tour subjects. It follows ZPOIRELATION to a target point
        // (TOPOIRELATION) that lies in the same city, belongs to subject tagId and is active and
        // not hidden. MODELTAGTO.ztag must equal the single value picked by the zancillary
        // subquery. When no active zancillary row matches, that subquery yields NULL and no row
        // passes.
        if (isCancel) {
            if (isUpdate) {
                // Counts tags reached through zmodelid. The %s after the tour filter is where
                // buildUnselectedCheckQuery inserts its extra condition.
                query = " SELECT  count(TAGTO.zidmtrip)  FROM zsubject " +
                        " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject " +
                        " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf " +
                        " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide " +
                        " left join zpoi on zpoi.zcity=city.zidmtrip " +
                        " LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip " +
                        " LEFT JOIN ZPOI TOPOIRELATION ON TOPOIRELATION.zidmtrip=ZPOIRELATION.ztopoi " +
                        " LEFT JOIN zmodeltag MODELTAGTO ON MODELTAGTO.zmodelid=zpoi.zidmtrip AND MODELTAGTO.zmodeltype='poi' " +
                        " LEFT JOIN ztag TAGTO ON MODELTAGTO.ztag=TAGTO.zidmtrip " +
                        " WHERE  zsubject.ztype='tour' %s " +
                        " AND zsubject.zisactive=1 AND zguide.zisselected=1  AND zpoi.zsubject=zsubject.zidmtrip  AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (MODELTAGTO.ztag= ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 )  )" +
                        " AND ( TOPOIRELATION.zcity=city.zidmtrip AND TOPOIRELATION.zsubject=" + tagId + " AND TOPOIRELATION.ZISACTIVE=1 AND TOPOIRELATION.ZHIDDEN!=1  )";
                // The same count, but it reaches tags through ZMODELIDSHARE matching zpoi.zidshare
                // instead of zmodelid.
                String queryIdShare = " SELECT  count(TAGTO.zidmtrip)  FROM zsubject " +
                        " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject " +
                        " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf " +
                        " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide " +
                        " left join zpoi on zpoi.zcity=city.zidmtrip " +
                        " LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip " +
                        " LEFT JOIN ZPOI TOPOIRELATION ON TOPOIRELATION.zidmtrip=ZPOIRELATION.ztopoi " +
                        " LEFT JOIN zmodeltag MODELTAGTOIDSHARE ON MODELTAGTOIDSHARE.ZMODELIDSHARE=zpoi.zidshare AND MODELTAGTOIDSHARE.zmodeltype='poi' " +
                        " LEFT JOIN ztag TAGTO ON MODELTAGTOIDSHARE.ztag=TAGTO.zidmtrip " +
                        " WHERE  zsubject.ztype='tour' %s " +
                        " AND zsubject.zisactive=1 AND zguide.zisselected=1  AND zpoi.zsubject=zsubject.zidmtrip  AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (MODELTAGTOIDSHARE.ztag= ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 )  )" +
                        " AND ( TOPOIRELATION.zcity=city.zidmtrip AND TOPOIRELATION.zsubject=" + tagId + " AND TOPOIRELATION.ZISACTIVE=1 AND TOPOIRELATION.ZHIDDEN!=1  )";
                // The two counts are added inside one expression, so a tag linked both ways is
                // counted once per link.
                return buildUnselectedCheckQuery("(" + query + ")+(" + queryIdShare + ")");
            }
            // The non-update cancel lookup joins both model-tag paths in one query. It keeps only
            // tags with ZISSELECTED != 1, and limit 1 makes it an existence test for isNoTagMatch.
            query = " SELECT  TAGTO.zidmtrip FROM zsubject " +
                    " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject " +
                    " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf " +
                    " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide " +
                    " left join zpoi on zpoi.zcity=city.zidmtrip " +
                    " LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip " +
                    " LEFT JOIN ZPOI TOPOIRELATION ON TOPOIRELATION.zidmtrip=ZPOIRELATION.ztopoi " +
                    " LEFT JOIN zmodeltag MODELTAGTO ON MODELTAGTO.zmodelid=zpoi.zidmtrip AND MODELTAGTO.zmodeltype='poi' " +
                    " LEFT JOIN zmodeltag MODELTAGTOIDSHARE ON MODELTAGTOIDSHARE.ZMODELIDSHARE=zpoi.zidshare AND MODELTAGTOIDSHARE.zmodeltype='poi' " +
                    " LEFT JOIN ztag TAGTO ON MODELTAGTO.ztag=TAGTO.zidmtrip OR MODELTAGTOIDSHARE.ztag=TAGTO.zidmtrip " +
                    " WHERE  zsubject.ztype='tour' AND TAGTO.ZISSELECTED != 1 AND zsubject.zisactive=1 AND zguide.zisselected=1  AND zpoi.zsubject=zsubject.zidmtrip  AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (MODELTAGTO.ztag= ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 )  )" +
                    " AND ( TOPOIRELATION.zcity=city.zidmtrip AND TOPOIRELATION.zsubject=" + tagId + " AND TOPOIRELATION.ZISACTIVE=1 AND TOPOIRELATION.ZHIDDEN!=1  )";
            return query +
                    " limit 1 ";
        }
        // Each half counts one model-tag path for subject tagId alone. All the point, guide and
        // tag conditions sit in LEFT JOIN ON clauses rather than in WHERE. Unmatched rows
        // therefore keep TAGTO null, and count(TAGTO.zidmtrip) skips them. This lets the extra
        // selected filter, put into the TAGTO ON clause through each %s, shrink the count instead
        // of dropping rows.
        if (isUpdate) {
            return buildUnselectedCheckQueryPair("(" +
                    "  SELECT count(TAGTO.zidmtrip) FROM zsubject       " +
                    "LEFT JOIN       ZSUBJECTCONFITEM ON zsubject.zidmtrip = ZSUBJECTCONFITEM.zsubject       " +
                    "LEFT JOIN       zguide ON zguide.zisselected = 1 AND zguide.zsubjectconf = ZSUBJECTCONFITEM.zsubjectconf       " +
                    "LEFT JOIN ZCITY CITY ON zguide.zidmtrip = CITY.zguide        " +
                    "LEFT JOIN   zpoi ON zpoi.zcity = city.zidmtrip  AND     zpoi.zsubject = zsubject.zidmtrip AND      ZPOI.ZISACTIVE = 1 AND          ifnull(zpoi.ZHIDDEN, 0) != 1        " +
                    "LEFT JOIN       zmodeltag MODELTAGTO ON MODELTAGTO.ztag > 0 AND MODELTAGTO.zmodelid = zpoi.zidmtrip AND                                MODELTAGTO.zmodeltype = 'poi'       " +
                    "LEFT JOIN       ZTAGCONFITEM ON ZTAGCONFITEM.ztagconf = zguide.ztagconf AND ZTAGCONFITEM.ztag > 0 AND ZTAGCONFITEM.ztag = MODELTAGTO.ztag        " +
                    "LEFT JOIN       ztag TAGTO ON %s TAGTO.zidmtrip > 0 AND MODELTAGTO.ztag = TAGTO.zidmtrip          " +
                    "WHERE         zsubject.zidmtrip = " + tagId +
                    ")" +
                    "+" +
                    "(" +
                    "  SELECT count(TAGTO.zidmtrip) FROM zsubject       " +
                    "LEFT JOIN       ZSUBJECTCONFITEM ON zsubject.zidmtrip = ZSUBJECTCONFITEM.zsubject       " +
                    "LEFT JOIN       zguide ON zguide.zisselected = 1 AND zguide.zsubjectconf = ZSUBJECTCONFITEM.zsubjectconf       " +
                    "LEFT JOIN ZCITY CITY ON zguide.zidmtrip = CITY.zguide        " +
                    "LEFT JOIN   zpoi ON zpoi.zcity = city.zidmtrip  AND     zpoi.zsubject = zsubject.zidmtrip AND      ZPOI.ZISACTIVE = 1 AND          ifnull(zpoi.ZHIDDEN, 0) != 1        " +
                    "LEFT JOIN       zmodeltag MODELTAGTOIDSHARE ON   MODELTAGTOIDSHARE.ztag>0 AND MODELTAGTOIDSHARE.ZMODELIDSHARE>0 AND MODELTAGTOIDSHARE.ZMODELIDSHARE = zpoi.zidshare AND                                       MODELTAGTOIDSHARE.zmodeltype = 'poi'       " +
                    "LEFT JOIN       ZTAGCONFITEM ON ZTAGCONFITEM.ztagconf = zguide.ztagconf AND  ZTAGCONFITEM.ztag > 0 AND                        ZTAGCONFITEM.ztag = MODELTAGTOIDSHARE.ztag         " +
                    "LEFT JOIN       ztag TAGTO ON %s TAGTO.zidmtrip > 0 AND MODELTAGTOIDSHARE.ztag = TAGTO.zidmtrip         " +
                    "WHERE                   zsubject.zidmtrip = " + tagId +
                    ")");
        }
        // The default lookup: the first tag of subject tagId whose ZISSELECTED is not 1. It is
        // reached through either model-tag path and confirmed by the guide's ZTAGCONFITEM.
        query = "  SELECT TAGTO.zidmtrip FROM zsubject       " +
                "LEFT JOIN       ZSUBJECTCONFITEM ON zsubject.zidmtrip = ZSUBJECTCONFITEM.zsubject       " +
                "LEFT JOIN       zguide ON zguide.zsubjectconf = ZSUBJECTCONFITEM.zsubjectconf       " +
                "LEFT JOIN ZCITY CITY ON zguide.zidmtrip = CITY.zguide       " +
                "LEFT JOIN zpoi ON zpoi.zcity = city.zidmtrip       " +
                "LEFT JOIN       zmodeltag MODELTAGTO ON MODELTAGTO.zmodelid = zpoi.zidmtrip AND                                MODELTAGTO.zmodeltype = 'poi'       " +
                "LEFT JOIN       zmodeltag MODELTAGTOIDSHARE ON MODELTAGTOIDSHARE.ZMODELIDSHARE = zpoi.zidshare AND                                       MODELTAGTOIDSHARE.zmodeltype = 'poi'       " +
                "LEFT JOIN       ZTAGCONFITEM ON ZTAGCONFITEM.ztagconf = zguide.ztagconf AND                        (ZTAGCONFITEM.ztag = MODELTAGTO.ztag OR                         ZTAGCONFITEM.ztag = MODELTAGTOIDSHARE.ztag)        " +
                "LEFT JOIN       ztag TAGTO ON MODELTAGTO.ztag = TAGTO.zidmtrip OR                      MODELTAGTOIDSHARE.ztag = TAGTO.zidmtrip         " +
                "WHERE zguide.zisselected = 1   AND TAGTO.ZISSELECTED != 1     AND  ZTAGCONFITEM.ztag > 0  AND TAGTO.zidmtrip > 0  AND zsubject.zidmtrip = " + tagId +
                " AND zpoi.zsubject = zsubject.zidmtrip  AND  ZPOI.ZISACTIVE = 1  AND ifnull(zpoi.ZHIDDEN, 0) != 1  AND  (MODELTAGTO.ztag > 0 OR         MODELTAGTOIDSHARE.ztag) ";
        return query + " limit 1 ";
    }

    /**
     * Formats the clause twice, once with an empty condition to count all tags and once with "AND
     * TAGTO.ZISSELECTED = 1" to count only selected ones. The outer select returns 1 when the two
     * counts differ and 0 when they are equal. Example: 5 tags with 3 selected gives 5 != 3, so 1.
     * No tags at all gives 0 != 0, so 0.
     */
    private static String buildUnselectedCheckQuery(String selectClause) {
        return "select  " +
                "COUNT_ALL!=COUNT_UNSELECTED " +
                " from " +
                " (            select   " +
                " (    " +
                String.format(selectClause, "", "") + " )  " +
                "as COUNT_ALL  " +
                ",    " +
                "(    " +
                String.format(selectClause, "AND TAGTO.ZISSELECTED  = 1", "AND TAGTO.ZISSELECTED  = 1") + ")" +
                " as COUNT_UNSELECTED ) ";
    }

    /**
     * Like buildUnselectedCheckQuery, but it fills two %s slots, one per counted half. The
     * selected condition ends in AND because it is placed in front of the rest of the TAGTO ON
     * clause. Example: the halves count 2 + 2 in total and 1 + 2 selected, so 4 != 3 returns 1.
     */
    private static String buildUnselectedCheckQueryPair(String selectClause) {
        return "select  " +
                "COUNT_ALL!=COUNT_UNSELECTED " +
                " from " +
                " (            select   " +
                " (    " +
                String.format(selectClause, "", "") + " )  " +
                "as COUNT_ALL  " +
                ",    " +
                "(    " +
                String.format(selectClause, " TAGTO.ZISSELECTED  = 1 AND ", " TAGTO.ZISSELECTED  = 1 AND") + ")" +
                " as COUNT_UNSELECTED ) ";
    }

    /**
     * Reads only the row count of queryCategoryTags, so two or more distinct grouped tags give
     * true. The cursor is always closed here, and null or an exception gives false.
     */
    public static boolean hasMultipleCategories(int subjectId, Database database) {
        try (Cursor c = queryCategoryTags(subjectId, database)) {
            return c != null && c.getCount() > 1;
        } catch (Exception e) {
            ErrorLogger.log(e, false);
            return false;
        }
    }

    /**
     * The caller owns the returned cursor and must close it. The name column nests coalesceTwo
     * with the idshare translation outermost, then the plain translation, then TAGTO.zname. Both
     * translation joins use the language code from AppPreferences. The row filter is the same as in
     * the cancel case of buildTagQuery. GROUP BY collapses the two model-tag paths to one row per
     * tag, and rows are ordered by name ignoring case.
     */
    public static Cursor queryCategoryTags(int subjectId, Database database) {
        String langCode = AppPreferences.getLanguageCode(database.context);
        String query = " SELECT " +
                PoiSqlColumns.coalesceTwo("TAGTRANSLATIONIDSHARE.zname",
                        "(" + PoiSqlColumns.coalesceTwo("TAGTRANSLATION.zname", "TAGTO.zname") + ")") +
                " AS ZCATEGORYTRANSLATION_zname " +
                ", TAGTO.zidmtrip " +
                ", TAGTO.ZISSELECTED " +
                "FROM zsubject  " +
                "left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  " +
                "left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf  " +
                "left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  " +
                "left join zpoi on zpoi.zcity=city.zidmtrip  " +
                "LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip  " +
                "LEFT JOIN ZPOI TOPOIRELATION ON TOPOIRELATION.zidmtrip=ZPOIRELATION.ztopoi  " +
                "LEFT JOIN zmodeltag MODELTAGTO ON MODELTAGTO.zmodelid=zpoi.zidmtrip AND MODELTAGTO.zmodeltype='poi'  " +
                "LEFT JOIN zmodeltag MODELTAGTOIDSHARE ON MODELTAGTOIDSHARE.ZMODELIDSHARE=zpoi.zidshare AND MODELTAGTOIDSHARE.zmodeltype='poi'  " +
                "LEFT JOIN ztag TAGTO ON MODELTAGTO.ztag>0 and MODELTAGTO.ztag=TAGTO.zidmtrip OR MODELTAGTOIDSHARE.ztag>0 and MODELTAGTOIDSHARE.ztag=TAGTO.zidmtrip " +
                SqlFilters.joinTagTranslation("MODELTAGTO.ztag", langCode) +
                SqlFilters.joinTagTranslationIdShare("MODELTAGTOIDSHARE.ztag", langCode) +
                " WHERE  zsubject.ztype='tour' AND zsubject.zisactive=1 AND zguide.zisselected=1  AND zpoi.zsubject=zsubject.zidmtrip" +
                "  AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (MODELTAGTO.ztag= ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 " +
                "ELSE -1 END FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 )  ) AND ( TOPOIRELATION.zcity=city.zidmtrip " +
                "AND TOPOIRELATION.zsubject=" + subjectId + " AND TOPOIRELATION.ZISACTIVE=1 AND TOPOIRELATION.ZHIDDEN!=1  ) GROUP BY CASE WHEN MODELTAGTO.ztag>0 THEN MODELTAGTO.ztag ELSE MODELTAGTOIDSHARE.ztag END  order by ZCATEGORYTRANSLATION_zname COLLATE NOCASE asc";
        return database.rawQuery(query, null);
    }

    /**
     * Gives a constant column under the same alias that queryCategoryTags uses,
     * ZCATEGORYTRANSLATION_zname. A select list built elsewhere can then keep that column name
     * without the translation joins.
     */
    public static String emptyCategoryNameColumn() {
        return " ''  AS ZCATEGORYTRANSLATION_zname";
    }

}
