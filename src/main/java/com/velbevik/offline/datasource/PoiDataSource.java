package com.velbevik.offline.datasource;

import android.database.Cursor;

import com.velbevik.database.Database;
import com.velbevik.database.PoiSqlColumns;
import com.velbevik.database.SqlFilters;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;

import org.mapsforge.a.a.a_2;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Where a POI list or pager gets its rows: the active, visible ZPOI rows of the selected guide,
 * narrowed by the list's filters (subject, categories, tag, dates, name text, municipality) and by
 * what each source adds in {@link #addConditions}. Columns are those of
 * PoiSqlColumns.poiBaseProjection, plus ZA_ZDISTANCE when the source has a focus point.
 */
public abstract class PoiDataSource {

    /**
     * @param subjectId      the subject to keep, or -1 for any
     * @param subject        the subject's settings when the caller has them (not needed here)
     * @param tripId         the trip whose visits are joined when withVisits is set
     * @param sortBy         a PoiSqlColumns sort key; null for the default order
     * @param startDate      with endDate, keeps POIs open on a day of the range
     * @param message        text the POI name must contain; empty for none
     * @param day            the trip day whose visits are joined when withVisits is set
     * @param tagId          the guide tag to keep, or -1 for any
     * @param municipality   the municipality to keep; empty for any
     * @param withDescription adds the POI description in the app language
     * @param withVisits     adds the visit columns of the trip's day
     * @param extra          what the source needs beyond these (see each source)
     * @param categories     category ids to keep; null or empty for all
     */
    public Cursor query(int subjectId, Object subject, int tripId, String sortBy, Date startDate, Date endDate,
                        String message, int day, int tagId, String municipality, boolean withDescription,
                        boolean withVisits, Object extra, ArrayList<String> categories, Database database) {
        try {
            final String language = AppPreferences.getLanguageCode(database.context);
            final List<String> joinArgs = new ArrayList<>();
            final List<String> args = new ArrayList<>();
            final StringBuilder join = new StringBuilder(
                    " LEFT JOIN ZCITY CITY ON CITY.ZIDMTRIP=ZPOI.ZCITY "
                            + " LEFT JOIN ZGUIDE ON ZGUIDE.ZIDMTRIP=CITY.ZGUIDE "
                            + " LEFT JOIN ZSUBJECT ON ZSUBJECT.ZIDMTRIP=ZPOI.ZSUBJECT "
                            + " LEFT JOIN ZSUBJECTCONFITEM ON ZSUBJECTCONFITEM.ZSUBJECT=ZSUBJECT.ZIDMTRIP"
                            + " AND ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF "
                            + " LEFT JOIN ZCATEGORY ON ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY ")
                    .append(SqlFilters.joinCategoryTranslation("ZPOI.ZCATEGORY", language))
                    .append(SqlFilters.poiTranslationJoin(language))
                    .append(SqlFilters.joinCityArea("ZPOI.ZCITYAREA", language));
            String[] columns = PoiSqlColumns.poiBaseProjection;
            if (withDescription) {
                join.append(" LEFT JOIN ZDESCRIPTION ON ZDESCRIPTION.ZPOI=ZPOI.ZIDMTRIP AND ZDESCRIPTION.ZLANGUAGE=? ");
                joinArgs.add(language);
                columns = PoiSqlColumns.appendColumns(columns, "ZDESCRIPTION.ZTEXTHTML as ZDESCRIPTION_ZTEXTHTML");
            }
            if (withVisits) {
                join.append(" LEFT JOIN ZVISIT ON ZVISIT.ZTRIP=? AND ZVISIT.ZDAYNUMBER=? AND ZVISIT.ZPOI=ZPOI.ZIDMTRIP ");
                joinArgs.add(String.valueOf(tripId));
                joinArgs.add(String.valueOf(day));
                columns = PoiSqlColumns.appendColumns(columns, "ZVISIT.Z_PK as ZVISIT_Z_PK",
                        "ZVISIT.ZDAYNUMBER as ZVISIT_ZDAYNUMBER", "ZVISIT.ZPERIODTYPE as ZVISIT_ZPERIODTYPE",
                        "ZVISIT.ZORDERINPERIOD as ZVISIT_ZORDERINPERIOD");
            }
            final a_2 focus = getFocus(extra);
            columns = PoiSqlColumns.withOptionalDistance(focus, columns);

            // the user's own places (900000) belong to no city and may be hidden from other travellers
            final StringBuilder where = new StringBuilder(
                    " ZPOI.ZISACTIVE=1 AND (ZGUIDE.ZISSELECTED=1 AND ifnull(ZPOI.ZHIDDEN,0)!=1"
                            + (withPrivatePlaces(subjectId) ? " OR ZPOI.ZISPRIVATE=1) " : ") "));
            if (subjectId == 900001) {
                // the favourites' list: the places marked favourite, of any subject
                where.append(" AND ZPOI.ZFAVORITE=1 ");
            } else if (subjectId > 0) {
                // a subject's places of its selected categories (CategoryQuery's selection)
                where.append(" AND ZPOI.ZSUBJECT=? AND ifnull(ZCATEGORY.ZISSELECTED,1)=1 ");
                args.add(String.valueOf(subjectId));
            }
            if (categories != null && !categories.isEmpty()) {
                where.append(" AND ZPOI.ZCATEGORY IN (");
                for (int i = 0; i < categories.size(); i++) {
                    where.append(i == 0 ? "?" : ",?");
                    args.add(categories.get(i));
                }
                where.append(") ");
            }
            if (tagId > 0) {
                where.append(" AND EXISTS (SELECT 1 FROM ZMODELTAG WHERE ZMODELTAG.ZMODELTYPE='poi'"
                        + " AND ZMODELTAG.ZMODELID=ZPOI.ZIDMTRIP AND ZMODELTAG.ZTAG=?) ");
                args.add(String.valueOf(tagId));
            }
            if (startDate != null && endDate != null) {
                where.append(" AND EXISTS (SELECT 1 FROM ZOPERATIONHOURS WHERE ZOPERATIONHOURS.ZPOI=ZPOI.ZIDMTRIP"
                        + " AND ZOPERATIONHOURS.ZENDDATE >= ?) ");
                args.add(String.valueOf(startDate.getTime() / 1000L));
            }
            if (!StringUtils.isEmpty(message)) {
                where.append(" AND coalesce(POITRANSLATION.ZNAME, ZPOI.ZNAME) LIKE ? ");
                args.add("%" + message + "%");
            }
            if (!StringUtils.isEmpty(municipality)) {
                where.append(" AND ZPOI.ZMUNICIPALITY=? ");
                args.add(municipality);
            }
            addConditions(where, args, extra);

            final String order = focus != null
                    ? PoiSqlColumns.buildSortClauseWithLocation(getSortBy(sortBy), focus, true, municipality)
                    : PoiSqlColumns.buildSortClause(sortBy, municipality);
            joinArgs.addAll(args);
            return database.query("ZPOI", join.toString(), columns, where + order,
                    joinArgs.toArray(new String[0]), null);
        } catch (Exception e) {
            ErrorLogger.log(e, false);
            return null;
        }
    }

    /**
     * Adds this source's own conditions, each starting with " AND ", with their values in args.
     */
    protected abstract void addConditions(StringBuilder where, List<String> args, Object extra);

    /**
     * The point distances are measured from, or null for none.
     */
    protected a_2 getFocus(Object extra) {
        return null;
    }

    /**
     * Whether the user's own places are listed: in their subject, "My places" (900000).
     */
    protected boolean withPrivatePlaces(int subjectId) {
        return subjectId == 900000;
    }

    /**
     * The sort key the rows are ordered by, given the list's own.
     */
    protected String getSortBy(String sortBy) {
        return sortBy;
    }
}
