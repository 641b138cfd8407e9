/*
 * Reads and changes the visits that place points of interest on the days and periods of a trip, by
 * building SQL over the visit, trip, POI, period-type and accommodation tables and running it
 * through Database. A visit names its POI by a catalogue id (ZPOI), a share id (zpoiidshare) or a
 * local string id (zpoiidlocal), and many queries and updates match on any of those three keys.
 * Many writes end with Trip.touchMainTrips, and several are limited by buildCreatorFilter.
 * addVisitAtBestPosition chains getPeriodTypePriority, a neighbour query, queryVisitsAfterOrder,
 * saveVisitRecord and insertVisit; importTripVisits writes synced visits before their tags; the
 * accommodation helpers share queryAccommodations.
 */
package com.velbevik.guide;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;

import com.velbevik.database.DaoFactory;
import com.velbevik.database.CursorReader;
import com.velbevik.database.Database;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.database.PoiSqlColumns;
import com.velbevik.database.SqlFilters;
import com.velbevik.dao.entity.VisitEntity;
import com.velbevik.dao.services.SyncControl;
import com.velbevik.dao.services.poi.UserPoiService;
import com.velbevik.model.PeriodType;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.EventAnalytics;
import com.velbevik.tools.AnalyticsParams;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.CryptoUtils;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.DateFormatUtils;
import com.velbevik.tools.DateFormats;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.Strings;
import com.velbevik.util.DateUtils;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.accommodation.SearchAccommodationFragment;
import com.runawaytrips.guides.alicante.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Instances hold one visit as loaded by loadTripVisits: its day, its period type id and a Poi
 * built from the row. Every other member is a static helper that takes a Database and works on SQL
 * rows or ids directly.
 */
public final class TripVisit extends CursorReader
{
    public int dayNumber;
    public int periodType;
    public Poi poi;

    /**
     * Deletes every visit whose trip row has the given share id. The zidshare>0 guard in the
     * subquery means a zero or negative zidShare matches no trip, so nothing is deleted and false
     * comes back. The return value follows db.delete; any exception is logged and also gives
     * false.
     */
    public static boolean deleteVisitsOfSharedTrip(final int zidShare, final Database db) {
        try {
            if (db.delete("zvisit", "ztrip=( select ztrip.z_pk  from ztrip  where  zidshare>0  and zidshare=" + zidShare + ")")) {
                // Main trips are touched only after a delete that reported success, not on a miss
                // or a failure.
                Trip.touchMainTrips(db);
                return true;
            }
        }
        catch (Throwable t) {
            ErrorLogger.log(t, false);
        }
        return false;
    }

    /**
     * Returns one row per visit on the given day of the given trip, with the POI, picture,
     * category, city area, subject, description, tag, related-POI and period-type data the day
     * view needs. A non-positive trip gives null without touching the database, as does any
     * failure in building or running the query, so callers must handle null.
     */
    public static Cursor queryDayVisits(final int dayNumber, final int trip, final Database database) {
        if (trip <= 0) {
            return null;
        }
        // languageCode drives every translation join and the descriptions matched by alias;
        // activeDescriptionLanguage is used only in the fallback subqueries of the two description
        // columns, so a POI without text in the interface language can still show text in the
        // description language.
        final String languageCode = AppPreferences.getLanguageCode(database.context);
        final String activeDescriptionLanguage = AppSettings.getDescriptionLanguage(database.context);
        // The tag subquery refers to zvisit and ztrip from the outer query, which is why it can be
        // used here, where both tables are joined.
        final String tagTravelSubquery = buildVisitTagsSubquery(languageCode);
        // For shared POIs (zidshare > 0) this column packs the POI's related POIs into one string:
        // each related POI becomes seven fields joined by '##' (primary key, subject symbol,
        // translated or base name, subject type, share id, catalogue id, picture file name or
        // '_none_') and entries are joined by '||' in zposition order. Only active, non-hidden
        // related POIs count, and a related POI with several pictures appears once per picture.
        // Non-shared POIs get an empty string.
        final String relatedPoisColumn = "(CASE WHEN POI.zidshare>0 THEN (  SELECT group_concat( POIRELATED_z_pk  || \"##\"  || zsubject_zsymbol || \"##\"   || ("
                + PoiSqlColumns.coalesceTwo("POITRANSLATION_ZNAME", "POIRELATED_ZNAME")
                + " )  || \"##\" || ZSUBJECT_ZTYPE || \"##\" || ZUSER_POI_RELATIONS_ZPOI_SHARE_ID || \"##\" || POIRELATED_zidmtrip  || \"##\" || ifnull(PICTUREMTRIP_zimagefilename,'_none_'), \"||\" )    FROM (            SELECT POIRELATED.z_pk AS POIRELATED_z_pk,                   zsubject.zsymbol AS zsubject_zsymbol,                   POITRANSLATION.ZNAME AS POITRANSLATION_ZNAME,                   POIRELATED.ZNAME AS POIRELATED_ZNAME,                   ZSUBJECT.ZTYPE AS ZSUBJECT_ZTYPE,                   ZUSER_POI_RELATIONS.ZPOI_SHARE_ID AS ZUSER_POI_RELATIONS_ZPOI_SHARE_ID,                   ZUSER_POI_RELATIONS.ZPOI_ID_MTRIP_RELATION AS POIRELATED_zidmtrip  ,                  PICTUREMTRIP.zimagefilename AS PICTUREMTRIP_zimagefilename              FROM ZUSER_POI_RELATIONS                   LEFT JOIN                   ZPOI POIRELATED ON ZUSER_POI_RELATIONS.ZPOI_ID_MTRIP_RELATION = POIRELATED.zidmtrip                   LEFT JOIN                   zsubject ON zsubject.zidmtrip = POIRELATED.zsubject "
                + SqlFilters.joinPoiTranslation("ZUSER_POI_RELATIONS.ZPOI_ID_MTRIP_RELATION", languageCode)
                + " left join   zpicture PICTUREMTRIP ON ZUSER_POI_RELATIONS.ZPOI_ID_MTRIP_RELATION = PICTUREMTRIP.zpoi             WHERE ZUSER_POI_RELATIONS.ZPOI_SHARE_ID = POI.ZIDSHARE  AND POIRELATED.ZISACTIVE=1 AND ifnull(POIRELATED.ZHIDDEN,0) !=1             ORDER BY ZUSER_POI_RELATIONS.zposition ASC        )         )  ELSE '' END ) AS ZPOI_RELATED_CURSOR";
        final String yelpColumn = PoiSqlColumns.yelpPlaceholderColumn();
        // The projection starts with ZGUIDE_TRAVEL_TYPE, a scalar subquery on the main voyage that
        // joins guide sku, travel type, destination id and departure IATA with '###', using a
        // space or -1 for missing parts. For travel type default_new or none, the destination must
        // contain trip start plus (dayNumber - 1) days in ms: day 3 adds 2 x 86,400,000. Otherwise
        // a voyage without a main trip takes any destination, and one with a main trip needs
        // zdayintrip=1 and zday=dayNumber. SQLite uses the first row, for default_new the earliest
        // start.
        try {
            final String filterByLanguage = SqlFilters.joinPeriodTypeTranslation(languageCode);
            final String filterCategory = SqlFilters.joinCategoryTranslation("POI.ZCATEGORY", languageCode);
            final String filterCityArea = SqlFilters.joinCityArea("POI.ZCITYAREA", languageCode);
            // poiTranslationJoin supplies POITRANSLATION, which ZA_ZNAME prefers over the base
            // name. The projection's two picture columns differ: ZA_ZPICTURE is one
            // 'filename###id' string for the first picture matched by any POI key, by position
            // then date, while ZPICTURE_CURSOR, filled only for shared activity or accommodation
            // POIs, joins every matched picture as 'pk##filename##poi pk##uri##id' with '||'
            // between entries.
            final String poiTranslationJoin = SqlFilters.joinPoiTranslation("POI.ZIDMTRIP", languageCode);
            // Two aliases of ZDESCRIPTION hold the interface-language text, ZDESCRIPTION_POI keyed
            // by the catalogue id and ZDESCRIPTION_POISHARE keyed by the share id; each
            // description column falls back from its alias to a subquery in the description
            // language.
            final String descriptionJoins = " left join ZDESCRIPTION ZDESCRIPTION_POI on POI.zidmtrip=ZDESCRIPTION_POI.ZPOI  and zdescription_POI.zlanguage= "
                    + SqlFilters.quote(languageCode)
                    + " left join ZDESCRIPTION ZDESCRIPTION_POISHARE on ZDESCRIPTION_POISHARE.ZPOIIDSHARE=poi.zidshare  and zdescription_POISHARE.zlanguage= "
                    + SqlFilters.quote(languageCode);
            // The POI join admits only active, non-hidden POIs and matches the visit by catalogue
            // id, share id or local id. The guide comes from the POI's city, or the guide of type
            // 'app' when the city has none, and its period configuration supplies
            // ZPERIODTYPECONFITEM.ZPOSITION. Sorting uses that position first and ZORDERINPERIOD
            // second, so periods appear in the guide's configured order rather than by period id.
            return database.query("ztrip ",
                    " left JOIN ZVISIT ON ztrip.z_pk=ZVISIT.ztrip  left join zperiodtype on ZVISIT.zperiodtype=ZPERIODTYPE.zidmtrip  LEFT JOIN ZPOI POI ON (     POI.ZISACTIVE = 1 AND POI.ZHIDDEN=0   AND  ( ZVISIT.ZPOI > 0 AND  POI.zidmtrip = ZVISIT.ZPOI   OR  ZVISIT.zpoiidshare > 0 AND    poi.zidshare = ZVISIT.zpoiidshare   OR     ifnull(ZVISIT.zpoiidlocal, '') != '' AND  poi.zidlocal = ZVISIT.zpoiidlocal  ))    left join zcity city on city.zidmtrip=poi.zcity  left join zguide on city.zguide>0 AND city.zguide=zguide.zidmtrip OR ( (city.zguide is null OR city.zguide<1) AND zguide.zguidetype ='app')  LEFT JOIN ZPERIODTYPECONFITEM ON ZPERIODTYPECONFITEM.ZPERIODTYPECONF=zguide.ZPERIODTYPECONF AND zperiodtype.zidmtrip=ZPERIODTYPECONFITEM.ZPERIODTYPE "
                    + filterByLanguage + " LEFT JOIN zsubject ON POI.zsubject=zsubject.zidmtrip " + filterCategory + filterCityArea + poiTranslationJoin + descriptionJoins
                    + " LEFT JOIN ZCATEGORY ON ZCATEGORY.ZIDMTRIP=POI.ZCATEGORY",
                    new String[] { "(select coalesce(zdestinations.zguidesku,' ')  || \"###\" || coalesce(zvoyage.ztraveltype,' ') || \"###\" || coalesce(zdestinations.zidmtrip,-1)  || \"###\" || coalesce(zdestinations.ZDEPARTURE_IATA,' ')  from zvoyage  left join zdestinations on zdestinations.zvoyageid=zvoyage.zidmtrip  and zdestinations.ztransport_type IS NULL  and  case when ifnull(zvoyage.ztraveltype,'default_new')='default_new' then  (ztrip.zstartdate + ( 1000*60*60*24*("
                            + dayNumber
                            + "-1) )  between zdestinations.zstartdate and zdestinations.zenddate ) else   case when zvoyage.zmaintrip is null or zvoyage.zmaintrip<1  then 1==1  else  ZDESTINATIONS.ZDAYINTRIP=1  and zdestinations.zday = "
                            + dayNumber
                            + " end  end  where zvoyage.zismain=1  order by case when ifnull(zvoyage.ztraveltype,'default_new')='default_new' then zdestinations.zstartdate else 1=1 end asc  ) as ZGUIDE_TRAVEL_TYPE",
                            " zperiodtype.zidmtrip AS ZPERIODTYPE_ZIDMTRIP",
                            " zperiodtype.ZISACCOMMODATION AS ZPERIODTYPE_ZISACCOMMODATION",
                            "ZPERIODTYPECONFITEM.zposition AS ZPERIODTYPE_ZPOSITION",
                            PoiSqlColumns.coalesceTwo("PERIODTYPETRANSLATION.zname", "zperiodtype.zname") + " AS ZPERIODTYPE_ZNAME",
                            "POI.Z_PK AS _id", "POI.ZIDMTRIP AS ZA_ZIDMTRIP", "POI.ZRATING AS ZA_ZRATING",
                            PoiSqlColumns.coalesceTwo("POITRANSLATION.ZNAME", "POI.ZNAME") + " as ZA_ZNAME",
                            "(  select zpicture.zimagefilename || '###' || coalesce(zpicture.zidmtrip ,' ') from zpicture  where  POI.zpicture>0 AND POI.zpicture=zpicture.zidmtrip  OR POI.zidshare>0 AND POI.zidshare=zpicture.zpoiidshare  OR ifnull(POI.zidlocal,'')!='' AND POI.zidlocal=zpicture.zpoiidlocal  OR POI.zpicture<1 and zpicture.zpoi>0 and zpicture.zpoi=POI.ZIDMTRIP  order by zpicture.zposition, zpicture.zdate asc  limit 1  ) AS ZA_ZPICTURE",
                            PoiSqlColumns.coalesceTwo("CATEGORYTRANSLATION.zname", "ZCATEGORY.zname") + " as ZCATEGORY_ZNAME",
                            "ZVISIT.ZORDERINPERIOD AS ZVISIT_ZORDERINPERIOD", "ZVISIT.zperiodType AS ZVISIT_ZPERIODTYPE",
                            "POI.ZLATITUDE AS ZA_ZLATITUDE", "POI.ZLONGITUDE AS ZA_ZLONGITUDE",
                            "ZSUBJECT.ZIDMTRIP AS ZSUBJECT_ZIDMTRIP", "CITYAREA.ZNAME AS ZCITYAREA_ZNAME",
                            "POI.ZSUBJECT AS ZA_ZSUBJECT", "ZCATEGORY.ZIDMTRIP AS ZA_ZCATEGORY_ZIDMTRIP",
                            "ZSUBJECT.ZSYMBOL AS ZSYMBOL", "ZSUBJECT.ZCOLOR AS ZA_MAINCOLOR",
                            "POI.ZMUNICIPALITY AS ZA_ZMUNICIPALITY", "ZVISIT.ZSTART_TIME AS ZVISIT_ZSTART_TIME",
                            "ZVISIT.ZVISIT_DURATION AS ZVISIT_ZVISIT_DURATION", "ZSUBJECT.ZTYPE AS ZTYPE",
                            " coalesce(ZDESCRIPTION_POI.ZTEXTHTML, (select ZDESCRIPTION.ZTEXTHTML  FROM ZDESCRIPTION  WHERE POI.zidmtrip>0 and POI.zidmtrip=ZDESCRIPTION.ZPOI  AND ZDESCRIPTION.zlanguage= '"
                            + activeDescriptionLanguage + "' limit 1  ) ) AS ZDESCRIPTION_POI_ZTEXTHTML ",
                            " coalesce(ZDESCRIPTION_POISHARE.ZTEXTHTML, (select ZDESCRIPTION.ZTEXTHTML  FROM ZDESCRIPTION  WHERE POI.zidshare>0 and POI.zidshare=ZDESCRIPTION.ZPOIIDSHARE  AND ZDESCRIPTION.zlanguage= '"
                            + activeDescriptionLanguage + "' limit 1  ) ) AS ZDESCRIPTION_POISHARE_ZTEXTHTML ",
                            "ZCATEGORY.ZSYMBOL AS ZCATEGORY_ZSYMBOL", "POI.ZIDSHARE AS ZA_ZIDSHARE",
                            "ZVISIT.ZCOMMENTS AS ZVISIT_ZCOMMENTS", "ZVISIT.ZBOOKING_URL AS ZVISIT_ZBOOKING_URL",
                            "ZVISIT.ZISOPTIONEL AS ZVISIT_ZISOPTIONEL", "ZVISIT.ZRESERVATION_CODE AS ZVISIT_ZRESERVATION_CODE",
                            "ZVISIT.ZTYPE_OF_ROOM AS ZVISIT_ZTYPE_OF_ROOM", "ZVISIT.Z_PK AS ZVISIT_Z_PK",
                            "ZVISIT.ZCREATORID AS ZVISIT_ZCREATORID", "ZVISIT.ZDATA AS ZVISIT_ZDATA", yelpColumn,
                            " (CASE WHEN   ifnull(POI.zidshare,-1)>0  and  (ZSUBJECT.ZTYPE ='activity'  or ZSUBJECT.ZTYPE ='accommodation' )  THEN  (SELECT group_concat( Z_PK || \"##\" || ZIMAGEFILENAME || \"##\" || POI.z_pk || \"##\" || zuri || \"##\" || zidmtrip,\"||\")  FROM zpicture WHERE  (POI.zpicture>0 AND POI.zpicture=zpicture.zidmtrip) OR ( poi.zidmtrip>0 AND poi.zidmtrip=zpicture.zpoi )  OR (zpicture.zpoiidshare>0 AND POI.zidshare=zpicture.zpoiidshare) OR (ifnull(zpicture.zpoiidlocal,'')!='' AND POI.zidlocal=zpicture.zpoiidlocal)  ORDER BY zposition asc )  ELSE  ''  END) AS ZPICTURE_CURSOR",
                            relatedPoisColumn, tagTravelSubquery, " POI.zreviewable as ZA_REVIEWABLE" },
                    // visits that point at a POI only count when that POI is present
                    " ztrip.z_pk=" + trip + " AND ZVISIT.ZDAYNUMBER=" + dayNumber
                            + " AND case when ZVISIT.ZPOI > 0 or ZVISIT.zpoiidshare > 0 or ifnull(ZVISIT.zpoiidlocal, '') != '' then poi.z_pk>0 else 1==1 end  ORDER BY  ZPERIODTYPECONFITEM.ZPOSITION asc , ZVISIT.ZORDERINPERIOD asc ",
                    new String[0], null);
        }
        catch (Throwable t) {
            // Any failure is logged and reported as null, the same result as a non-positive trip,
            // so callers cannot tell the two apart.
            ErrorLogger.log(t, false);
            return null;
        }
    }

    /**
     * Returns a correlated subquery, aliased ZVISIT_ZTAGS, that joins the names of a visit's
     * travel tags with '---###---', preferring the translation in languageCode. It refers to
     * zvisit.z_pk and ztrip.zidshare, so it only works inside a query where both tables are in
     * scope, and tag rows must carry the trip's share id as ZDESTINATIONID. A visit without tags
     * yields NULL, as group_concat over no rows does in SQLite.
     */
    public static String buildVisitTagsSubquery(final String languageCode) {
        return "   (SELECT group_concat( " + PoiSqlColumns.coalesceTwo("tagtranslation.zname", "ztagtravel.zname")
                + ",'---###---')    FROM ZMODELTRAVELTAG    LEFT JOIN ztagtravel ON ztagtravel.zidshare= ZMODELTRAVELTAG.ztag    left join ZTRANSLATION TAGTRANSLATION on TAGTRANSLATION.ZMODELTYPE='tag_travel'     and TAGTRANSLATION.zlanguage= '"
                + languageCode
                + "'   and ztagtravel.zidshare = TAGTRANSLATION.ZMODELIDshare    WHERE ZMODELTRAVELTAG.zmodelid=zvisit.z_pk      AND ZMODELTRAVELTAG.zmodeltype='visit'  and ZMODELTRAVELTAG.ZDESTINATIONID=ztrip.zidshare  ) AS ZVISIT_ZTAGS";
    }

    /**
     * Adds a visit for the POI with primary key poiPk to a day and period, choosing the place in
     * the period where it lengthens the route least. It loads the neighbouring visits with their
     * distances from the new POI, scores each slot, shifts the later visits of the period one step
     * down, and then inserts. If the POI has no location or the neighbour query fails, the list
     * stays empty and the visit goes in at position 1.
     */
    public static boolean addVisitAtBestPosition(final int poiPk, final int dayNumber, final int periodType, final int trip, final Database database) {
        final ArrayList<Poi> list = new ArrayList<>();
        final String languageCode = AppPreferences.getLanguageCode(database.context);
        // Period positions come from the configuration of the guide flagged zisselected, and
        // visits join only for period types in that configuration. The POI must lie in a city of
        // that guide and match the visit by any of its three keys. The picture join can give
        // several rows for one visit.
        final String joins = " LEFT JOIN zguide ON zguide.zisselected=1  LEFT JOIN ZPERIODTYPECONFITEM ON zguide.ZPERIODTYPECONF= ZPERIODTYPECONFITEM.ZPERIODTYPECONF  LEFT JOIN zvisit ON ztrip.z_pk=zvisit.ztrip AND zvisit.zperiodtype=ZPERIODTYPECONFITEM.zperiodtype  left join zcity city on city.zguide=zguide.zidmtrip  LEFT JOIN ZPOI ON zpoi.zcity=city.zidmtrip AND ( (ZVISIT.ZPOI>0 AND ZPOI.zidmtrip=ZVISIT.ZPOI) OR (ZVISIT.zpoiidshare>0 AND ZPOI.zidshare=ZVISIT.zpoiidshare) OR (ifnull(ZVISIT.zpoiidlocal,'')!='' AND ZPOI.zidlocal=ZVISIT.zpoiidlocal )  )  left join zsubject on ZPOI.zsubject=zsubject.zidmtrip  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
                + SqlFilters.joinCategoryTranslation("ZPOI.ZCATEGORY", languageCode) + SqlFilters.joinCityArea("ZPOI.ZCITYAREA", languageCode)
                + SqlFilters.joinPoiTranslation("zpoi.zidmtrip", languageCode)
                + " LEFT JOIN zpicture ON (zpoi.zpicture>0 and zpoi.zpicture=zpicture.zpoi  or zpoi.zidshare>0  and zpoi.zidshare=zpicture.zpoiidshare  or ifnull(zpoi.zidlocal,'')!='' and zpoi.zidlocal=zpicture.zpoiidlocal) ";
        final StringBuilder columns = new StringBuilder();
        // The projection is PoiSqlColumns.poiPictureProjection joined with commas, plus the period
        // position under the alias zperiodtype_zposition that the outer ORDER BY of the union
        // sorts on.
        final int length = PoiSqlColumns.poiPictureProjection.length;
        for (int i = 0; i < length; i++) {
            columns.append(PoiSqlColumns.poiPictureProjection[i]);
            if (i < length - 1) {
                columns.append(",");
            }
        }
        columns.append(",").append("ZPERIODTYPECONFITEM.zposition AS zperiodtype_zposition");
        // The filter ends with the position column and no operator; each of the three sub-selects
        // below appends <, = or > and periodTypePriority, giving for example
        // 'ZPERIODTYPECONFITEM.zposition =2'.
        final String filter = " ztrip.zismain=1  AND zguide.zisselected=1  AND ZVISIT.ZDAYNUMBER=" + dayNumber
                + " AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 AND ZPERIODTYPECONFITEM.zposition ";
        // Configured position of the target period in the selected guide, or -1 when it has none;
        // the three sub-selects compare against this number.
        final int periodTypePriority = getPeriodTypePriority(periodType, database);
        Cursor cursor = null;
        try {
            // When the POI has no location the neighbour search is skipped and the method goes on
            // with an empty list.
            final org.mapsforge.a.a.a_2 origin = Poi.getLocation(poiPk, database);
            if (origin != null) {
                final String selectColumns = columns.toString();
                // last visit of the previous period, the visits of this period and the first visit of the next period
                cursor = database.rawQuery(" SELECT * FROM ( SELECT " + selectColumns + " FROM ztrip " + joins + " WHERE " + filter + "<"
                        + periodTypePriority + " order by zvisit.zorderinperiod desc LIMIT 1 ) UNION SELECT * FROM ( SELECT "
                        + selectColumns + " FROM ztrip " + joins + " WHERE " + filter + "=" + periodTypePriority
                        + " ) UNION SELECT * FROM ( SELECT " + selectColumns + " FROM ztrip " + joins + " WHERE " + filter
                        + ">" + periodTypePriority
                        + " order by zvisit.zorderinperiod asc LIMIT 1 ) order by zperiodtype_zposition , ZVISIT_ZORDERINPERIOD",
                        null);
                // Each neighbour becomes a light Poi holding only what scoring needs: ids, name,
                // its visit's period type and order, and coordinates.
                while (cursor != null && cursor.moveToNext()) {
                    final int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    final String name = cursor.getString(cursor.getColumnIndex("ZA_ZNAME"));
                    final Poi poi = new Poi(id);
                    poi.idMtrip = cursor.getInt(cursor.getColumnIndex("ZA_ZIDMTRIP"));
                    poi.name = name;
                    poi.periodType = cursor.getInt(cursor.getColumnIndex("ZVISIT_ZPERIODTYPE"));
                    poi.orderInPeriod = cursor.getInt(cursor.getColumnIndex("ZVISIT_ZORDERINPERIOD"));
                    poi.setLatitude(cursor.getDouble(cursor.getColumnIndex("ZA_ZLATITUDE")));
                    poi.setLongitude(cursor.getDouble(cursor.getColumnIndex("ZA_ZLONGITUDE")));
                    poi.dayNumber = dayNumber;
                    // If the POI is already visited that day it appears among the neighbours; it
                    // is left out so it is not scored against itself. Each kept neighbour records
                    // its distance from the new POI.
                    if (id != poiPk) {
                        poi.distance = MapUtils.distance(origin.getLatitude(), origin.getLongitude(),
                                poi.getLatitude(), poi.getLongitude());
                        list.add(poi);
                    }
                }
            }
        }
        catch (Exception ex) {
            ErrorLogger.log(ex, false);
        }
        finally {
            CursorUtils.close(cursor);
        }

        // pick the insertion point that adds the smallest detour
        double best = Double.MAX_VALUE;
        final Iterator<Poi> iterator = list.iterator();
        Poi current = null;
        int index = 0;
        int orderInPeriod = 0;
        // The loop walks the list as overlapping pairs (current, next). The first pass reads two
        // elements and makes the first one current; later passes keep the previous next as current
        // and read one more. After the pair holding the last element the iterator is exhausted and
        // the loop ends, so a one-element list is the only case where current has no next.
        while (iterator.hasNext()) {
            Poi next;
            if (index == 0) {
                final Poi first = iterator.next();
                if (iterator.hasNext()) {
                    current = iterator.next();
                }
                next = current;
                current = first;
            }
            else if (iterator.hasNext() && current != null) {
                next = iterator.next();
            }
            else if (iterator.hasNext()) {
                current = iterator.next();
                next = null;
            }
            else {
                current = null;
                next = null;
            }
            // Only on the first pass, and only when the first neighbour is already in the target
            // period, inserting in front of it costs just its own distance. If that is strictly
            // lower than best (min differs from best), the slot becomes order 0, which position
            // later raises to 1.
            if (current != null && current.periodType == periodType && index == 0) {
                final double min = Math.min(best, current.distance);
                if (min != best) {
                    orderInPeriod = 0;
                }
                best = min;
            }
            // Reached with a single neighbour: if it lies in another period there is nothing to
            // compare and the search stops; otherwise its plain distance lowers best while
            // orderInPeriod keeps its value.
            if (current != null && next == null) {
                if (current.periodType != periodType) {
                    break;
                }
                best = Math.min(best, current.distance);
            }
            else if (current != null && next != null) {
                // Worked example: the new POI is 1.0 km from current and 2.0 km from next, and
                // current is 2.5 km from next, so the detour is 1.0 + 2.0 - 2.5 = 0.5 km. If 0.5
                // is below best, the slot right after current wins and orderInPeriod becomes
                // current.orderInPeriod + 1, whichever period current is in.
                final double between = MapUtils.distance(current.getLatitude(), current.getLongitude(), next.getLatitude(),
                        next.getLongitude());
                final double min = Math.min(best, current.distance + next.distance - between);
                final int candidate = current.orderInPeriod + 1;
                final double previous = best;
                best = min;
                if (min != previous) {
                    orderInPeriod = candidate;
                }
            }
            index++;
            current = next;
        }
        // Orders start at 1 here: a winning order of 0, or no winner, gives position 1 and
        // afterOrder 0, so every visit of the period with an order above 0 is shifted. A winner of
        // 3 gives position 3 and afterOrder 2, so visits at order 3 and beyond move up by one.
        final int position = Math.max(1, orderInPeriod);
        final int afterOrder = position - 1;
        Cursor following = null;
        try {
            // Visits of the target period above afterOrder, other than the new POI, come back in
            // ascending order and each is saved with its order plus one, freeing position for the
            // new visit. saveVisitRecord finds rows by POI key, day and period rather than by
            // order, so moving one row cannot make a later update hit it. Failures here are logged
            // and the insert still runs.
            following = queryVisitsAfterOrder(poiPk, dayNumber, periodType, afterOrder, database);
            // Only visits with no creator or created by this account id are shifted, through
            // buildCreatorFilter inside saveVisitRecord.
            final int userId = AppPreferences.getAccountShareId(database.context);
            while (following != null && following.moveToNext()) {
                saveVisitRecord(Database.getInt(following, "ZA_ZIDMTRIP"),
                        Database.getInt(following, "ZA_ZIDSHARE"),
                        Database.getString(following, "ZA_ZIDLOCAL"),
                        Database.getInt(following, "ZVISIT_ZORDERINPERIOD") + 1, dayNumber,
                        Database.getInt(following, "ZVISIT_ZPERIODTYPE"), trip, userId, database);
            }
        }
        catch (Exception ex) {
            ErrorLogger.log(ex, false);
        }
        finally {
            CursorUtils.close(following);
        }
        // The new visit goes in at position with tracking on, so insertVisit also logs a
        // create_item event. The trip cache is cleared whether or not the insert worked, and the
        // method's result is the insert's result alone.
        final boolean added = insertVisit(poiPk, -1, dayNumber, periodType, position, trip, true, database);
        Trip.clearCache();
        if (added) {
            Analytics.logEvent("Add visit to trip");
        }
        return added;
    }

    /**
     * Looks up the configured position of a period type in the selected guide and returns the
     * first row's value, or -1 when no row matches or the query throws. The WHERE clause repeats
     * the join conditions, so rows lacking a configuration item or selected guide are dropped
     * despite the LEFT JOINs.
     */
    private static int getPeriodTypePriority(final int periodType, final Database database) {
        try (Cursor cursor = database.rawQuery("SELECT  ZPERIODTYPECONFITEM.zposition  FROM zperiodtype LEFT JOIN ZPERIODTYPECONFITEM ON ZPERIODTYPECONFITEM.zperiodtype=zperiodtype.zidmtrip LEFT JOIN zguide ON zguide.ZPERIODTYPECONF= ZPERIODTYPECONFITEM.ZPERIODTYPECONF WHERE  zguide.ZPERIODTYPECONF=ZPERIODTYPECONFITEM.ZPERIODTYPECONF AND zguide.zisselected=1 AND zperiodtype.zidmtrip= "
                .concat(String.valueOf(periodType)), null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        }
        catch (Throwable t) {
            ErrorLogger.log(t, false);
        }
        return -1;
    }

    /**
     * Returns visits of the main trip on one day and period whose order is above orderInPeriod,
     * excluding visits of the POI poiPk, sorted by order ascending; errors give null. Only the POI
     * ids, order and period columns are selected, which is what addVisitAtBestPosition needs to
     * rewrite each row.
     */
    private static Cursor queryVisitsAfterOrder(final int poiPk, final int dayNumber, final int periodType, final int orderInPeriod, final Database database) {
        // For each visit this picks the same kind of key the visit uses (catalogue id, else share
        // id, else local id), reads that key from the POI poiPk, and keeps the visit when the two
        // differ. If poiPk names no POI, ifnull turns the lookup into -1 or '-1' and visits with a
        // catalogue or share id are all kept.
        final String otherPoi = " case WHEN ZVISIT.ZPOI>0 THEN  ifnull((select zidmtrip from zpoi where z_pk= " + poiPk
                + "),-1) !=ZVISIT.ZPOI  ELSE  case WHEN ZVISIT.zpoiidshare>0  then  ifnull((select zidshare from zpoi where z_pk= "
                + poiPk + "),-1)!=ZVISIT.zpoiidshare  ELSE  ifnull((select zidlocal from zpoi where z_pk= " + poiPk
                + "),'-1')!=ZVISIT.zpoiidlocal  END  END ";
        try {
            return database.query("ztrip",
                    " LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip LEFT JOIN ZPERIODTYPE ON ZPERIODTYPE.zidmtrip=zvisit.ZPERIODTYPE  LEFT JOIN ZPOI ON case when ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI else case when ZVISIT.zpoiidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end  left join zcity city on city.zidmtrip=zpoi.zcity  left join zguide on city.zguide>0 AND city.zguide=zguide.zidmtrip OR ( (city.zguide is null OR city.zguide<1) AND zguide.zguidetype ='app')  left join zsubject on ZPOI.zsubject=zsubject.zidmtrip ",
                    new String[] { "ZPOI.Z_PK AS _id", "ZPOI.ZIDSHARE AS ZA_ZIDSHARE", "ZPOI.ZIDMTRIP AS ZA_ZIDMTRIP",
                            "ZPOI.ZIDLOCAL AS ZA_ZIDLOCAL", "ZVISIT.ZORDERINPERIOD AS ZVISIT_ZORDERINPERIOD",
                            "ZVISIT.zperiodType AS ZVISIT_ZPERIODTYPE" },
                    "ztrip.zismain=1 AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND " + otherPoi
                            + " AND ZVISIT.ZDAYNUMBER=" + dayNumber + " AND ZVISIT.zperiodType=" + periodType + " AND ZVISIT.ZORDERINPERIOD >"
                            + orderInPeriod, new String[0], "ZVISIT_ZORDERINPERIOD");
        }
        catch (Throwable t) {
            ErrorLogger.log(t, false);
            return null;
        }
    }

    /**
     * Rewrites order, period type and day of the visit in a trip found by the first usable POI
     * key: poiId when positive, else poiIdShare when positive, else a non-empty poiIdLocal. The
     * WHERE clause also requires the same day and period passed as new values, so in practice only
     * the order changes. Returns true only when the chosen update reports a row; with no usable
     * key it returns false without writing.
     */
    private static boolean saveVisitRecord(final int poiId, final int poiIdShare, final String poiIdLocal, final int orderInPeriod, final int dayNumber, final int periodType, final int trip, final int userId, final Database database) {
        final ContentValues contentValues = new ContentValues();
        boolean updated = false;
        try {
            contentValues.put("zorderinperiod", orderInPeriod);
            contentValues.put("zperiodType", periodType);
            contentValues.put("zdayNumber", dayNumber);
            DatabaseHelper.markUpdated(contentValues);
            boolean matched = true;
            if (poiId > 0) {
                if (database.update("zvisit",
                        "ztrip=" + trip + " AND ZPOI=" + poiId + " AND zdayNumber=" + dayNumber + " AND zperiodType=" + periodType
                                + " AND " + buildCreatorFilter(userId), contentValues) <= 0) {
                    matched = false;
                }
            }
            else if (poiIdShare > 0) {
                if (database.update("zvisit",
                        "ztrip=" + trip + " AND ZPOIIDSHARE=" + poiIdShare + " AND zdayNumber=" + dayNumber + " AND zperiodType="
                                + periodType + " AND " + buildCreatorFilter(userId), contentValues) <= 0) {
                    matched = false;
                }
            }
            else if (StringUtils.isEmpty(poiIdLocal) || database.update("zvisit",
                    "ztrip=" + trip + " AND ZPOIIDLOCAL=" + DatabaseUtils.sqlEscapeString(poiIdLocal) + "  AND zdayNumber=" + dayNumber + " AND zperiodType="
                            + periodType + " AND " + buildCreatorFilter(userId), contentValues) <= 0) {
                matched = false;
            }
            updated = matched;
            if (updated) {
                // Main trips are touched only after an update that matched a row.
                Trip.touchMainTrips(database);
            }
        }
        catch (Throwable t) {
            ErrorLogger.log(t, false);
        }
        finally {
            contentValues.clear();
        }
        return updated;
    }

    /**
     * Adds a visit for a catalogue POI primary key or a shared POI id to a trip day and period at
     * the given order. Input where both ids are non-positive, or the period type is not positive,
     * is refused with false. poiPk goes into poiKey and poiIdShare into poiId; userPoiId is -1 and
     * there is no local id. Any exception is logged and gives false.
     */
    public static boolean insertVisit(final int poiPk, final int poiIdShare, final int dayNumber, final int periodType, final int orderInPeriod, final int trip, final boolean track, final Database database) {
        if (poiPk <= 0 && poiIdShare <= 0 || periodType <= 0) {
            return false;
        }
        try {
            final VisitEntity visit = new VisitEntity();
            visit.dayNumber = dayNumber;
            visit.periodType = periodType;
            visit.orderInPeriod = orderInPeriod;
            visit.poiKey = poiPk;
            visit.poiId = poiIdShare;
            visit.userPoiId = -1;
            visit.poiIdLocal = null;
            visit.trip = trip;
            // Creation and update stamps are both the current time passed through
            // DateUtils.shiftByOffset with false, the same conversion reorderVisitsByDay and
            // importTripVisits use for their stamps.
            visit.createdAt = DateUtils.shiftByOffset(System.currentTimeMillis(), false);
            visit.updatedAt = DateUtils.shiftByOffset(System.currentTimeMillis(), false);
            visit.creatorId = AppPreferences.getAccountShareId(database.context);
            DaoFactory.getInstance(database.context).save(visit, true);
            // The POI's visit state is refreshed with false as the second argument, the flag
            // removeVisit fills from logRemoval, before the main trips are touched.
            Poi.updateVisitState(poiPk, false, database);
            Trip.touchMainTrips(database);

            // The analytics event needs the POI's catalogue id and name, so it is skipped when
            // tracking is off or poiPk does not resolve to a Poi.
            if (track) {
                final Poi addedPoi = Poi.findById(poiPk, database);
                if (addedPoi != null) {
                    EventAnalytics.logEvent(database.context, "create_item", new AnalyticsParams()
                            .put("item_id", addedPoi.idMtrip)
                            .put("item_name", addedPoi.name)
                            .put("type", "visit")
                            .put("item_category", "itinerary")
                            .bundle);
                }
            }
            return true;
        }
        catch (Throwable t) {
            ErrorLogger.log(t, false);
            return false;
        }
    }

    /**
     * Builds the condition that limits writes to visits the current account may change: those with
     * no creator (NULL or -1) and those whose creator is userId. For userId 42 it yields ' (
     * ifnull(ZVISIT.ZCREATORID,-1)==-1 or ZVISIT.ZCREATORID=42)'. It names ZVISIT, so it only fits
     * statements over that table.
     */
    public static String buildCreatorFilter(final int userId) {
        return " ( ifnull(ZVISIT.ZCREATORID,-1)==-1 or ZVISIT.ZCREATORID=" + userId + ")";
    }

    /**
     * Returns the POIs visited on the main trip's current day (ZCURRENTDAYNUMBER), sorted by
     * period position and then order in period, leaving out the primary keys in excludedIds.
     * excludedIds is placed verbatim inside NOT IN (...), so it must be a comma-separated list of
     * numbers; null or empty applies no exclusion. Errors give null.
     */
    public static Cursor queryPoisExcluding(final String excludedIds, final Database database) {
        try {
            final String languageCode = AppPreferences.getLanguageCode(database.context);
            final String joins = SqlFilters.joinDayVisits("ztrip.ZCURRENTDAYNUMBER") + SqlFilters.joinCategoryTranslation("ZPOI.ZCATEGORY", languageCode)
                    + SqlFilters.joinPoiDetails(languageCode)
                    + " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE ";
            return database.query("ztrip", joins + SqlFilters.joinCityArea("ZPOI.ZCITYAREA", languageCode), PoiSqlColumns.poiCoalescedProjection,
                    new StringBuilder().append(!StringUtils.isEmpty(excludedIds) ? " ZPOI.z_pk not IN (" + excludedIds + ") AND " : "")
                            .append("   ztrip.zismain=1").toString(), new String[0],
                    "ZPERIODTYPECONFITEM.zposition,ZVISIT.ZORDERINPERIOD");
        }
        catch (Throwable t) {
            ErrorLogger.log(t, false);
            return null;
        }
    }

    /**
     * Returns the visits of trip tripPk on one day in period-position order, one row per visit
     * thanks to GROUP BY zvisit.z_pk, which merges extra rows from the picture joins. idsOnly
     * trims joins and projection to ids, subject type, period type and name; filtered adds
     * PoiSqlColumns.hasLocationColumn as a condition; namedOnly drops rows whose ZA_ZNAME is empty
     * or null. Errors give null.
     */
    public static Cursor queryTripVisits(final int dayNumber, final boolean filtered, final int tripPk, final boolean idsOnly, final boolean namedOnly, final Database database) {
        final String languageCode = AppPreferences.getLanguageCode(database.context);
        final String dayJoin = SqlFilters.joinDayVisits("" + dayNumber);
        final String categoryJoin = SqlFilters.joinCategoryTranslation(PoiSqlColumns.poiFieldCoalesce("ZCATEGORY"), languageCode);
        final String cityAreaJoin = SqlFilters.joinCityArea(PoiSqlColumns.poiFieldCoalesce("ZCITYAREA"), languageCode);
        final String detailsJoin = SqlFilters.joinPoiDetails(languageCode);
        // A visit's POI can come from any of three joined aliases, so each picture join uses
        // poiFieldCoalesce on the POI field instead of one table's column.
        final String pictureJoins = " left join zpicture PICTUREMTRIP on " + PoiSqlColumns.poiFieldCoalesce("zpicture")
                + "=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on " + PoiSqlColumns.poiFieldCoalesce("ZIDLOCAL")
                + "=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on " + PoiSqlColumns.poiFieldCoalesce("ZIDSHARE")
                + "=pictureshare.ZPOIIDSHARE ";
        final String fullJoins = dayJoin + categoryJoin + cityAreaJoin + detailsJoin + pictureJoins;
        // shortJoins keeps only the day's visits and POI details, which is enough for the idsOnly
        // projection.
        final String shortJoins = SqlFilters.joinDayVisits("" + dayNumber) + SqlFilters.joinPoiDetails(languageCode);
        try {
            return database.query("ztrip", idsOnly ? shortJoins : fullJoins,
                    idsOnly
                            ? new String[] { "coalesce(ZPOI.Z_PK,ZPOIshare.Z_PK,ZPOIidlocal.Z_PK) AS _id",
                                    "ZSUBJECT.ZTYPE as ZTYPE", "zvisit.ZPERIODTYPE AS ZVISIT_ZPERIODTYPE", PoiSqlColumns.poiNameAllSourcesColumn() }
                            : PoiSqlColumns.poiCoalescedProjection,
                    new StringBuilder("ztrip.z_pk= ").append(tripPk).append(filtered ? " AND " + PoiSqlColumns.hasLocationColumn() : "")
                            .append(namedOnly ? " AND ifnull(ZA_ZNAME,'')!=''" : "")
                            .append(" GROUP BY zvisit.z_pk  ORDER BY  ZPERIODTYPECONFITEM.ZPOSITION asc , ZVISIT.ZORDERINPERIOD asc ")
                            .toString(), new String[0], null);
        }
        catch (Throwable t) {
            ErrorLogger.log(t, false);
            return null;
        }
    }

    /**
     * Returns all visits of the main trip whose POI is active and not hidden, with the
     * visitJournalProjection columns, sorted by period type id rather than by configured position.
     * The POI is matched by one key chosen in order: catalogue id, else share id, else local id.
     * Errors give null.
     */
    public static Cursor queryMainTripVisits(final Database database) {
        try {
            return database.query("ztrip",
                    " LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip LEFT JOIN ZPERIODTYPE ON ZPERIODTYPE.zidmtrip=zvisit.ZPERIODTYPE  LEFT JOIN ZPOI ON case when ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI else case when ZVISIT.zpoiidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end  left join zcity city on city.zidmtrip=zpoi.zcity  left join zguide on city.zguide>0 AND city.zguide=zguide.zidmtrip OR ( (city.zguide is null OR city.zguide<1) AND zguide.zguidetype ='app')  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY ",
                    PoiSqlColumns.visitJournalProjection, "ztrip.zismain=1 AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 ", null,
                    "ZVISIT_ZPERIODTYPE");
        }
        catch (Throwable t) {
            ErrorLogger.log(t, false);
            return null;
        }
    }

    /**
     * Builds TripVisit objects for the main trip, leaving out accommodation period types and
     * subjects of type activity or free_text. Rows are sorted by order in period only, so visits
     * of different days interleave. On an exception the rows read so far are kept and returned;
     * the result is never null.
     */
    public static ArrayList<TripVisit> loadTripVisits(final Database database) {
        final String languageCode = AppPreferences.getLanguageCode(database.context);
        final ArrayList<TripVisit> list = new ArrayList<>();
        final String joins = " LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip LEFT JOIN ZPERIODTYPE ON ZPERIODTYPE.zidmtrip=zvisit.ZPERIODTYPE  LEFT JOIN ZPOI ON case when ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI else case when ZVISIT.zpoiidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end  left join zcity city on city.zidmtrip=zpoi.zcity  left join zguide on city.zguide>0  AND city.zguide=zguide.zidmtrip OR ( (city.zguide is null OR city.zguide<1) AND zguide.zguidetype ='app')  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
                + SqlFilters.joinCategoryTranslation("ZPOI.ZCATEGORY", languageCode) + " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip "
                + SqlFilters.translationJoin("zsubject.zidmtrip", languageCode);
        try (Cursor cursor = database.query("ztrip", joins, PoiSqlColumns.visitProjection,
                " ztrip.zismain=1  AND ZPOI.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND zperiodtype.ZISACCOMMODATION!=1  AND ZSUBJECT.ztype != 'activity'  AND ZSUBJECT.ztype != 'free_text' ",
                null, "ZVISIT_ZORDERINPERIOD")) {
            while (cursor != null && cursor.moveToNext()) {
                final TripVisit tripVisit = new TripVisit();
                final int id = Database.getInt(cursor, "_id");
                tripVisit.dayNumber = Database.getInt(cursor, "ZVISIT_ZDAYNUMBER");
                tripVisit.periodType = Database.getInt(cursor, "ZVISIT_ZPERIODTYPE");
                // The Poi carries only location, category name and id, duration and the visit's
                // creator id; its other fields keep their defaults.
                final Poi poi = new Poi(id);
                poi.setLatitude(Database.getDouble(cursor, "ZA_ZLATITUDE"));
                poi.setLongitude(Database.getDouble(cursor, "ZA_ZLONGITUDE"));
                poi.categoryName = Database.getString(cursor, "ZCATEGORY_ZNAME");
                poi.duration = Database.getDouble(cursor, "ZA_ZDURATION");
                poi.categoryId = Database.getInt(cursor, "ZA_ZCATEGORY_ZIDMTRIP");
                poi.creatorId = Database.getInt(cursor, "ZVISIT_ZCREATORID");
                tripVisit.poi = poi;
                list.add(tripVisit);
            }
        }
        catch (Throwable t) {
            ErrorLogger.log(t, false);
        }
        return list;
    }

    /**
     * Returns the visits of one day of the active, non-template main trip whose period type id
     * lies in the inclusive range fromPeriodType..toPeriodType: 2 and 4 select ids 2, 3 and 4. The
     * range uses raw period type ids, not configured positions. The WHERE clause refers to the
     * aliases ZVISIT_ZDAYNUMBER and ZVISIT_ZPERIODTYPE from PoiSqlColumns.visitProjection. Results
     * are sorted by day and order; errors give null.
     */
    public static Cursor queryVisitsInPeriodRange(final int dayNumber, final int fromPeriodType, final int toPeriodType, final Database database) {
        try {
            return database.query("ztrip",
                    " left join zguide on zguide.zisselected=1  LEFT JOIN ZVISIT ON zvisit.ztrip=ztrip.z_pk LEFT JOIN ZPOI ON  ZVISIT.ztrip = ztrip.z_pk    AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  and  case when ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI  else  case when ZVISIT.zpoiidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal  end  end  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
                            + SqlFilters.joinCategoryTranslation("ZPOI.ZCATEGORY", AppPreferences.getLanguageCode(database.context)), PoiSqlColumns.visitProjection,
                    " ztrip.zismain=1 AND ZTRIP.zisactive=1 AND ZTRIP.ZISTEMPLATE!=1 AND ZVISIT_ZDAYNUMBER = " + dayNumber
                            + " AND ZVISIT_ZPERIODTYPE >= " + fromPeriodType + " AND ZVISIT_ZPERIODTYPE <= " + toPeriodType, null,
                    "ZVISIT_ZDAYNUMBER ASC, ZVISIT_ZORDERINPERIOD ASC ");
        }
        catch (Throwable t) {
            ErrorLogger.log(t, false);
            return null;
        }
    }

    /**
     * Like insertVisit, but for a visit that names its POI by poiId and userPoiId, with poiKey set
     * to -1. At least one of the two ids and the period type must be positive. No analytics event
     * is logged. Exceptions are logged and give false.
     */
    public static boolean insertSharedVisit(final int poiId, final int userPoiId, final int dayNumber, final int periodType, final int orderInPeriod, final int trip, final Database database) {
        if (poiId <= 0 && userPoiId <= 0 || periodType <= 0) {
            return false;
        }
        try {
            final VisitEntity visit = new VisitEntity();
            visit.dayNumber = dayNumber;
            visit.periodType = periodType;
            visit.orderInPeriod = orderInPeriod;
            visit.poiKey = -1;
            visit.poiId = poiId;
            visit.userPoiId = userPoiId;
            visit.poiIdLocal = null;
            visit.trip = trip;
            visit.createdAt = DateUtils.shiftByOffset(System.currentTimeMillis(), false);
            visit.updatedAt = DateUtils.shiftByOffset(System.currentTimeMillis(), false);
            visit.creatorId = AppPreferences.getAccountShareId(database.context);
            DaoFactory.getInstance(database.context).save(visit, true);
            Poi.updateSharedVisitState(poiId, database);
            Trip.touchMainTrips(database);
            return true;
        }
        catch (Throwable t) {
            ErrorLogger.log(t, false);
            return false;
        }
    }

    /**
     * Deletes the POI's visits from every trip and day, matching any of its three keys; the guards
     * ignore a zero or empty key. The three placeholders all bind poiPk. Returns true whenever the
     * statement runs, whether or not rows matched; an exception gives false.
     */
    public static boolean deleteVisitsOfPoi(final int poiPk, final Database database) {
        try {
            database.execSql(" delete from ZVISIT  where  (  (zpoi>0 AND zpoi= (select zidmtrip FROM zpoi WHERE z_pk=? )) OR (zpoiidshare>0 AND zpoiidshare= (select zidshare FROM zpoi WHERE z_pk=? )) OR  (ifnull(zpoiidlocal,'')!='' AND zpoiidlocal= (select zidlocal FROM zpoi WHERE z_pk=? )))",
                    new String[] { String.valueOf(poiPk), String.valueOf(poiPk), String.valueOf(poiPk) });
            Trip.touchMainTrips(database);
            return true;
        }
        catch (Throwable t) {
            ErrorLogger.log(t, false);
            return false;
        }
    }

    /**
     * Moves a visit, found by its own primary key, to another day without changing its period or
     * order and without touching the trip. Returns true only when the update reports a changed
     * row.
     */
    public static boolean updateVisitDay(final int visitPk, final int dayNumber, final Database database) {
        final ContentValues contentValues = new ContentValues();
        try {
            contentValues.put("ZDAYNUMBER", dayNumber);
            return database.update("ZVISIT", "Z_PK=".concat(String.valueOf(visitPk)), contentValues) > 0;
        }
        catch (Throwable t) {
            ErrorLogger.log(t, false);
            return false;
        }
        finally {
            contentValues.clear();
        }
    }

    /**
     * Appends a visit for poiPk at the end of the period, one above the highest order found there.
     * With orders 1, 2 and 3 the new visit gets 4; for an empty period getMaxOrderInPeriod gives
     * 0, so it gets 1. Unlike insertVisit, a shared-only POI is not accepted, since poiPk must be
     * positive.
     */
    public static boolean appendVisit(final int poiPk, final int dayNumber, final int periodType, final int trip, final boolean track, final Database database) {
        if (poiPk > 0 && periodType > 0) {
            try {
                return insertVisit(poiPk, -1, dayNumber, periodType, getMaxOrderInPeriod(dayNumber, periodType, trip, database) + 1, trip, track, database);
            }
            catch (Throwable t) {
                ErrorLogger.log(t, false);
                return false;
            }
        }
        return false;
    }

    /**
     * Returns the largest order in period for a trip day and period, or 0 when there are none or
     * the query fails. The ORDER BY ... DESC is appended to the selection string so the first row
     * holds the maximum. Visits of every creator count.
     */
    public static int getMaxOrderInPeriod(final int dayNumber, final int periodType, final int trip, final Database database) {
        try (Cursor cursor = database.query("zvisit", new String[] { "zorderinperiod" },
                "ztrip=" + trip + " AND zdaynumber=" + dayNumber + " AND zperiodType= " + periodType
                        + "  order by  zorderinperiod DESC ", null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        }
        catch (Throwable t) {
            ErrorLogger.log(t, false);
        }
        return 0;
    }

    /**
     * Deletes the visits of poiPk on one trip day and period that the current account may change,
     * matching the POI by any of its keys; removed follows database.delete. updatePoi refreshes
     * the POI's visit state and passes logRemoval on, touchTrip touches the main trips, and track
     * logs a delete_item event.
     */
    public static boolean removeVisit(final int poiPk, final int dayNumber, final int periodType, final boolean updatePoi, final boolean logRemoval, final int trip, final boolean touchTrip, final boolean track, final Database database) {
        boolean removed = false;
        try {
            removed = database.delete("zvisit",
                    " zperiodType=" + periodType + " AND zdaynumber=" + dayNumber + " AND ztrip=" + trip + " AND "
                            + buildCreatorFilter(AppPreferences.getAccountShareId(database.context)) + " AND (  (zpoi>0 AND zpoi= (select zidmtrip FROM zpoi WHERE z_pk="
                            + poiPk + " )) OR (zpoiidshare>0 AND zpoiidshare= (select zidshare FROM zpoi WHERE z_pk=" + poiPk
                            + " )) OR  (ifnull(zpoiidlocal,'')!='' AND zpoiidlocal= (select zidlocal FROM zpoi WHERE z_pk=" + poiPk
                            + " )))", null);
            if (updatePoi) {
                Poi.updateVisitState(poiPk, logRemoval, database);
            }
            if (touchTrip) {
                Trip.touchMainTrips(database);
            }
            if (track) {
                // The POI row itself is not deleted here, so it can still be looked up for the
                // event; when it is missing, the event carries an empty category and name and item
                // id -1.
                final Poi currentPoi = Poi.findById(poiPk, database);
                final String categoryName = currentPoi == null ? "" : CategoryQuery.getCategoryName(currentPoi.categoryId, database);
                EventAnalytics.logEvent(database.context, "delete_item", new AnalyticsParams()
                        .put("type", "visit")
                        .put("item_category", categoryName)
                        .put("item_id", currentPoi != null ? currentPoi.idMtrip : -1)
                        .put("item_name", currentPoi != null ? currentPoi.name : "")
                        .bundle);
            }
            return removed;
        }
        catch (Throwable t) {
            ErrorLogger.log(t, false);
            return removed;
        }
        finally {
            // Because this runs in finally, the removal event is logged whenever logRemoval is
            // set, even if no row was deleted or an exception occurred.
            if (logRemoval) {
                Analytics.logEvent("Removed visit from trip");
            }
        }
    }

    /**
     * Deletes every visit on one day of a trip whose period type has ZISACCOMMODATION=1, for all
     * creators. Main trips are touched after any delete call that does not throw, whether or not
     * rows were removed; the result follows database.delete.
     */
    public static boolean deleteAccommodationVisits(final int dayNumber, final int trip, final Database database) {
        boolean removed = false;
        try {
            removed = database.delete("zvisit",
                    "ztrip=" + trip
                            + " AND zperiodType IN (SELECT zidmtrip FROM ZPERIODTYPE WHERE ZISACCOMMODATION=1)  AND zdaynumber="
                            + dayNumber, null);
            Trip.touchMainTrips(database);
        }
        catch (Throwable t) {
            ErrorLogger.log(t, false);
        }
        return removed;
    }

    /**
     * Deletes the visits of a trip on days strictly after dayNumber, limited to those the current
     * account may change. With dayNumber 5 the condition reads 'zdaynumber>5.0' and removes days 6
     * and up. Main trips are touched only when the delete reports success.
     */
    public static boolean deleteVisitsAfterDay(final double dayNumber, final int trip, final Database database) {
        try {
            final boolean removed = database.delete("zvisit", "ztrip=" + trip + " AND zdaynumber>" + dayNumber + " AND " + buildCreatorFilter(AppPreferences.getAccountShareId(database.context)),
                    null);
            if (removed) {
                Trip.touchMainTrips(database);
            }
            return removed;
        }
        catch (Exception ex) {
            ErrorLogger.log(ex, false);
            return false;
        }
    }

    /**
     * Formats every accommodation of the main voyage linked to the POI into a 13-element String
     * array: 0 start date, 1 end date, 2 nights, 3 reservation code, 4 room type, 5 comments, 6
     * tags, 7 check-in, 8 check-out, 9 benefits, 10 cancellation conditions, 11 decrypted data
     * (empty unless withData), 12 the text "false". An exception outside the time parsing ends the
     * loop and the rows built so far are returned.
     */
    public static List<String[]> buildAccommodationDetailRows(final Database database, final Poi poi, final boolean withData) {
        final List<String[]> list = new ArrayList<>();
        try (Cursor accommodations = queryAccommodations(poi, withData, database)) {
            final Context context = database.context;
            final DateFormat dateFormat = DateFormatUtils.getDateFormat(context);
            final Calendar instance = Calendar.getInstance();
            while (accommodations != null && accommodations.moveToNext()) {
                final long startDate = Database.getLong(accommodations, "ZACCO_ZSTARTDATE");
                final long endDate = Database.getLong(accommodations, "ZACCO_ZENDDATE");
                // Stored dates go through DateUtils.shiftByOffset with true before they are
                // formatted with the locale's date format.
                instance.setTimeInMillis(DateUtils.shiftByOffset(startDate, true));
                final String start = dateFormat.format(instance.getTime());
                instance.setTimeInMillis(DateUtils.shiftByOffset(endDate, true));
                final String end = dateFormat.format(instance.getTime());
                // Stored check-in and check-out times are parsed with DateFormats.timeFormat and
                // shown in that format or in DateFormats.time12, following the device's 24-hour
                // setting.
                final SimpleDateFormat displayFormat = android.text.format.DateFormat.is24HourFormat(context) ? DateFormats.timeFormat()
                        : DateFormats.time12();
                final SimpleDateFormat sourceFormat = DateFormats.timeFormat();
                final String checkIn = Database.getString(accommodations, "ZACCO_ZCHECKINTIME");
                String checkInText;
                // An empty time, or one that fails to parse, is shown as an empty string; parse
                // failures are also logged.
                if (!StringUtils.isEmpty(checkIn)) {
                    try {
                        checkInText = displayFormat.format(sourceFormat.parse(checkIn));
                    }
                    catch (Exception ex) {
                        ErrorLogger.log(ex, false);
                        checkInText = "";
                    }
                }
                else {
                    checkInText = "";
                }
                final String checkOut = Database.getString(accommodations, "ZACCO_ZCHECKOUTTIME");
                String checkOutText;
                if (!StringUtils.isEmpty(checkOut)) {
                    try {
                        checkOutText = displayFormat.format(sourceFormat.parse(checkOut));
                    }
                    catch (Exception ex) {
                        ErrorLogger.log(ex, false);
                        checkOutText = "";
                    }
                }
                else {
                    checkOutText = "";
                }
                final String tags = Database.getString(accommodations, "ZACC_TAG");
                Database.getString(accommodations, "ZVOYAGE_zjson");
                final String[] array = new String[13];
                array[0] = start;
                array[1] = end;
                // The night count is DateUtils.daysBetweenRaw of the raw dates, cast to int and
                // never below 1, so a stay that starts and ends on the same day shows 1.
                array[2] = Strings.format(context, "%d", Integer.valueOf(Math.max(1, (int) DateUtils.daysBetweenRaw(startDate, endDate))));
                array[3] = Database.getString(accommodations, "ZACCO_zreservation_code");
                array[4] = Database.getString(accommodations, "ZACCO_ZTYPE_OF_ROOM");
                array[5] = Database.getString(accommodations, "ZACCO_ZCOMMENTS");
                array[6] = tags;
                array[7] = checkInText;
                array[8] = checkOutText;
                array[9] = Database.getString(accommodations, "ZACCO_ZBENEFITS");
                array[10] = Database.getString(accommodations, "ZACCO_ZCANCELLATION_CONDITIONS");
                String decrypted = "";
                // Only with withData: the ZACCOMMODATION_ZDATA column, which queryAccommodations
                // selects only in that case, is decrypted with a key CryptoUtils.buildKey derives
                // from three string resources; saveFullVisitRecord encrypts visit data with a key
                // built from the same resources.
                if (withData) {
                    decrypted = CryptoUtils.decrypt(CryptoUtils.buildKey(context.getString(R.string.ASDADFGTT_sk),
                            context.getString(R.string.ASDADFGTT_em), context.getString(R.string.ASDADFGTT_ss)),
                            Database.getString(accommodations, "ZACCOMMODATION_ZDATA"));
                }
                array[11] = decrypted;
                array[12] = "false";
                list.add(array);
            }
        }
        catch (Throwable t) {
            ErrorLogger.log(t, false);
        }
        return list;
    }

    /**
     * Selects the main voyage's accommodations for one POI, earliest start first, with tags joined
     * by '---###---' in translated or base form. The POI filter uses the first key present in this
     * order: catalogue id, local id, share id; with none, no POI filter is added and every
     * accommodation of the main voyage is returned. withData adds the voyage JSON and ZDATA
     * columns. The caller must close the cursor.
     */
    private static Cursor queryAccommodations(final Poi poi, final boolean withData, final Database database) {
        return database.rawQuery(new StringBuilder("SELECT     ZACCOMMODATION.zreservation_code as ZACCO_zreservation_code,ZACCOMMODATION.ZTYPE_OF_ROOM as ZACCO_ZTYPE_OF_ROOM,ZACCOMMODATION.ZSTARTDATE as ZACCO_ZSTARTDATE,ZACCOMMODATION.ZENDDATE as ZACCO_ZENDDATE,ZACCOMMODATION.ZCOMMENTS as ZACCO_ZCOMMENTS,ZACCOMMODATION.ZCHECKINTIME as ZACCO_ZCHECKINTIME,ZACCOMMODATION.ZCHECKOUTTIME as ZACCO_ZCHECKOUTTIME,ZACCOMMODATION.ZBENEFITS as ZACCO_ZBENEFITS,ZACCOMMODATION.ZCANCELLATION_CONDITIONS as ZACCO_ZCANCELLATION_CONDITIONS")
                .append(withData ? ",ZVOYAGE.zjson as ZVOYAGE_zjson" : "")
                .append(withData ? ",ZACCOMMODATION.ZDATA as ZACCOMMODATION_ZDATA " : "").append(",( SELECT  group_concat( ")
                .append(PoiSqlColumns.coalesceTwo("tagtranslation.zname", "ztagtravel.zname"))
                .append(", '---###---') FROM ZMODELTRAVELTAG   LEFT JOIN ztagtravel ON ztagtravel.zidShare=ZMODELTRAVELTAG.ztag LEFT JOIN ztrip ON ztrip.zismain = 1  left join zguide on zguide.zisselected=1 ")
                .append(SqlFilters.joinTagTravelTranslation("ZMODELTRAVELTAG.ztag", AppPreferences.getLanguageCode(database.context)))
                .append(" WHERE    ZACCOMMODATION.zidmtrip=ZMODELTRAVELTAG.zmodelid AND ZMODELTRAVELTAG.zmodeltype='accommodation' ) as ZACC_TAG FROM ZACCOMMODATION  left join zvoyage on zvoyage.zismain=1  WHERE  ZACCOMMODATION.zvoyageid=zvoyage.zidmtrip ")
                .append(poi.idMtrip > 0 ? " AND ZACCOMMODATION.ZPOI=" + poi.idMtrip
                        : !StringUtils.isEmpty(poi.localId) ? " AND ZACCOMMODATION.ZPOIIDLOCAL=" + DatabaseUtils.sqlEscapeString(poi.localId)
                        : poi.idShare > 0 ? " AND ZACCOMMODATION.ZPOIIDSHARE=" + poi.idShare : " ")
                .append(" order by ZACCOMMODATION.ZSTARTDATE asc ").toString(), null);
    }

    /**
     * Produces a Trip for a shared trip id and saves it. From JSON it takes the share id from
     * trip_id and both updatedAt and sharedAt from timestamp, marks it active, and sets the start
     * date from currentTx and the end date from startDate; otherwise it loads the trip through
     * DestinationQueries.loadTripInfo.
     */
    public static Trip loadOrCreateTrip(final boolean fromJson, final int tripIdShare, final org.json.JSONObject jsonObject, final long currentTx, final long startDate, final Database database) {
        Trip tripInfo;
        if (fromJson && jsonObject != null) {
            tripInfo = new Trip();
            tripInfo.shareId = jsonObject.optInt("trip_id");
            tripInfo.updatedAt = jsonObject.optLong("timestamp");
            tripInfo.isActive = true;
            tripInfo.sharedAt = jsonObject.optLong("timestamp");
            tripInfo.setStartDate(currentTx);
            tripInfo.setEndDate(startDate);
        }
        else {
            tripInfo = DestinationQueries.loadTripInfo(tripIdShare, database);
        }
        // The primary key is looked up by share id before saving and, if still not positive,
        // looked up again after saving.
        tripInfo.pk = DatabaseHelper.findPkByShareId(tripIdShare, "ztrip", database);
        Trip.saveTrip(tripInfo, false, false, database);
        if (tripInfo.pk <= 0) {
            tripInfo.pk = DatabaseHelper.findPkByShareId(tripIdShare, "ztrip", database);
        }
        return tripInfo;
    }

    /**
     * Returns one AccommodationMatch per accommodation of the POI, holding its start and end as
     * Dates after DateUtils.shiftByOffset with true, plus a UTC offset.
     */
    public static List<SearchAccommodationFragment.AccommodationMatch> getAccommodationDates(final Database database, final Poi poi) {
        final List<SearchAccommodationFragment.AccommodationMatch> list = new ArrayList<>();
        try (Cursor accommodations = queryAccommodations(poi, false, database)) {
            final Calendar instance = Calendar.getInstance();
            while (accommodations != null && accommodations.moveToNext()) {
                final long startDate = Database.getLong(accommodations, "ZACCO_ZSTARTDATE");
                final long endDate = Database.getLong(accommodations, "ZACCO_ZENDDATE");
                instance.setTimeInMillis(DateUtils.shiftByOffset(startDate, true));
                final Date time = instance.getTime();
                instance.setTimeInMillis(DateUtils.shiftByOffset(endDate, true));
                final Date time2 = instance.getTime();
                Double utcOffset = null;
                // The offset stays null unless the cursor has a ZACCO_ZUTCOFFSET column holding a
                // non-null value.
                final int offsetIndex = accommodations.getColumnIndex("ZACCO_ZUTCOFFSET");
                if (offsetIndex >= 0 && !accommodations.isNull(offsetIndex)) {
                    utcOffset = Database.getDouble(accommodations, "ZACCO_ZUTCOFFSET");
                }
                list.add(new SearchAccommodationFragment.AccommodationMatch(new Date[] { time, time2 }, utcOffset));
            }
        }
        catch (Throwable t) {
            ErrorLogger.log(t, false);
        }
        return list;
    }

    /**
     * Builds 9-element rows for the POI's accommodations: start and end as epoch milliseconds in
     * strings, with check-in and check-out clock times merged into the dates, then night count,
     * reservation code, room type, comments, tags, benefits and cancellation conditions. Unlike
     * buildAccommodationDetailRows, dates are not formatted and no data is decrypted.
     */
    public static List<String[]> getAccommodationDisplayRows(final Poi poi, final Database database) {
        final List<String[]> list = new ArrayList<>();
        try (Cursor accommodations = queryAccommodations(poi, false, database)) {
            final Calendar instance = Calendar.getInstance();
            while (accommodations != null && accommodations.moveToNext()) {
                final long startDate = Database.getLong(accommodations, "ZACCO_ZSTARTDATE");
                final long endDate = Database.getLong(accommodations, "ZACCO_ZENDDATE");
                final boolean is24HourFormat = android.text.format.DateFormat.is24HourFormat(database.context);
                // Times are parsed with 'HH:mm' when the device uses 24-hour time and 'hh:mm'
                // otherwise, in the app's locale. Check-in copies HOUR, MINUTE and AM_PM, so
                // '14:30' parsed with 'HH:mm' gives HOUR 2 and PM and sets the start to 14:30.
                final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(is24HourFormat ? "HH:mm" : "hh:mm",
                        AppPreferences.getLocale(database.context));
                instance.setTimeInMillis(DateUtils.shiftByOffset(startDate, true));
                final String checkIn = Database.getString(accommodations, "ZACCO_ZCHECKINTIME");
                if (!StringUtils.isEmpty(checkIn)) {
                    try {
                        final Calendar checkInTime = Calendar.getInstance();
                        checkInTime.setTime(simpleDateFormat.parse(checkIn));
                        // The check-in clock time replaces the time part of the start date.
                        instance.set(Calendar.HOUR, checkInTime.get(Calendar.HOUR));
                        instance.set(Calendar.MINUTE, checkInTime.get(Calendar.MINUTE));
                        instance.set(Calendar.AM_PM, checkInTime.get(Calendar.AM_PM));
                    }
                    catch (Exception ex) {
                        ErrorLogger.log(ex, false);
                        // On a parse failure the calendar is reset to the shifted start date,
                        // dropping any partial time change.
                        instance.setTimeInMillis(DateUtils.shiftByOffset(startDate, true));
                    }
                }
                // The start is captured as text before the same calendar is reused for the end
                // date.
                final String start = "" + instance.getTime().getTime();
                instance.setTimeInMillis(DateUtils.shiftByOffset(endDate, true));
                final String checkOut = Database.getString(accommodations, "ZACCO_ZCHECKOUTTIME");
                if (!StringUtils.isEmpty(checkOut)) {
                    try {
                        final Calendar checkOutTime = Calendar.getInstance();
                        checkOutTime.setTime(simpleDateFormat.parse(checkOut));
                        // 12-hour style copies HOUR and AM_PM; 24-hour style copies HOUR_OF_DAY.
                        // Minutes are copied in both cases.
                        if (!is24HourFormat) {
                            instance.set(Calendar.HOUR, checkOutTime.get(Calendar.HOUR));
                            instance.set(Calendar.AM_PM, checkOutTime.get(Calendar.AM_PM));
                        }
                        else {
                            instance.set(Calendar.HOUR_OF_DAY, checkOutTime.get(Calendar.HOUR_OF_DAY));
                        }
                        instance.set(Calendar.MINUTE, checkOutTime.get(Calendar.MINUTE));
                    }
                    catch (Exception ex) {
                        ErrorLogger.log(ex, false);
                        instance.setTimeInMillis(DateUtils.shiftByOffset(endDate, true));
                    }
                }
                final String end = "" + instance.getTime().getTime();
                final String tags = Database.getString(accommodations, "ZACC_TAG");
                // The night count follows the same rule as buildAccommodationDetailRows: whole
                // days between the raw dates, at least 1.
                list.add(new String[] { start, end,
                        Strings.format(database.context, "%d", Integer.valueOf(Math.max(1, (int) DateUtils.daysBetweenRaw(startDate, endDate)))),
                        Database.getString(accommodations, "ZACCO_zreservation_code"),
                        Database.getString(accommodations, "ZACCO_ZTYPE_OF_ROOM"),
                        Database.getString(accommodations, "ZACCO_ZCOMMENTS"), tags,
                        Database.getString(accommodations, "ZACCO_ZBENEFITS"),
                        Database.getString(accommodations, "ZACCO_ZCANCELLATION_CONDITIONS") });
            }
        }
        catch (Throwable t) {
            ErrorLogger.log(t, false);
        }
        return list;
    }

    /**
     * Sets the order in period of the visit of poiPk on one trip day and period, matching the POI
     * by any of its keys. The first placeholder binds the new order and the other three bind
     * poiPk. No creator filter applies and the trip is not touched. Returns true whenever the
     * statement runs, even if no row matched.
     */
    public static boolean updateVisitOrder(final int poiPk, final int orderInPeriod, final int dayNumber, final int periodType, final int trip, final Database database) {
        try {
            database.execSql(" update ZVISIT set zorderinperiod = ?  where  ztrip = " + trip + " AND zdayNumber = " + dayNumber
                    + " AND zperiodtype=" + periodType
                    + " AND (  (zpoi>0 AND zpoi= (select zidmtrip FROM zpoi WHERE z_pk=? )) OR (zpoiidshare>0 AND zpoiidshare= (select zidshare FROM zpoi WHERE z_pk=? )) OR  (ifnull(zpoiidlocal,'')!='' AND zpoiidlocal= (select zidlocal FROM zpoi WHERE z_pk=? )))",
                    new String[] { String.valueOf(orderInPeriod), String.valueOf(poiPk), String.valueOf(poiPk), String.valueOf(poiPk) });
            return true;
        }
        catch (Throwable t) {
            ErrorLogger.log(t, false);
            return false;
        }
    }

    /**
     * Like updateVisitOrder, but also moves the visit from periodType to newPeriodType.
     * Placeholders bind, in order, the new order, the new period type, and poiPk three times.
     */
    public static boolean updateVisitOrderAndType(final int poiPk, final int orderInPeriod, final int dayNumber, final int newPeriodType, final int periodType, final int trip, final Database database) {
        try {
            database.execSql(" update ZVISIT set  zorderinperiod = ?  ,zperiodType = ?  where  ztrip = " + trip + " AND zdayNumber = "
                    + dayNumber + " AND zperiodtype=" + periodType
                    + " AND (  (zpoi>0 AND zpoi= (select zidmtrip FROM zpoi WHERE z_pk=? )) OR (zpoiidshare>0 AND zpoiidshare= (select zidshare FROM zpoi WHERE z_pk=? )) OR  (ifnull(zpoiidlocal,'')!='' AND zpoiidlocal= (select zidlocal FROM zpoi WHERE z_pk=? )))",
                    new String[] { String.valueOf(orderInPeriod), String.valueOf(newPeriodType), String.valueOf(poiPk), String.valueOf(poiPk),
                            String.valueOf(poiPk) });
            return true;
        }
        catch (Throwable t) {
            ErrorLogger.log(t, false);
            return false;
        }
    }

    /**
     * Reports whether the trip already has a visit of poiPk on that day and period, by any of the
     * POI's keys. True when the first row's primary key is positive; false on no row or an error.
     */
    public static boolean hasVisitAt(final Database database, final int poiPk, final int dayNumber, final int periodType, final int trip) {
        try (Cursor cursor = database.rawQuery(" select z_pk from ZVISIT  where  ztrip = " + trip + " AND zdayNumber = " + dayNumber
                + " AND zperiodtype=" + periodType + " AND (  (zpoi>0 AND zpoi= (select zidmtrip FROM zpoi WHERE z_pk=" + poiPk
                + " )) OR (zpoiidshare>0 AND zpoiidshare= (select zidshare FROM zpoi WHERE z_pk=" + poiPk
                + " )) OR  (ifnull(zpoiidlocal,'')!='' AND zpoiidlocal= (select zidlocal FROM zpoi WHERE z_pk=" + poiPk
                + " ))) limit 1", null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0) > 0;
            }
        }
        catch (Throwable t) {
            ErrorLogger.log(t, false);
        }
        return false;
    }

    /**
     * Raises the order in period of every visit on one trip day and period that the current
     * account may change by one, so orders 1, 2 and 3 become 2, 3 and 4 and order 1 is left free.
     * Rows are read in ascending order and updated one at a time by primary key.
     */
    public static boolean reorderVisitsByDay(final Database database, final int dayNumber, final int periodType, final int trip) {
        try (Cursor cursor = database.query("ZVISIT", new String[] { "z_pk", "zorderinperiod" },
                "zperiodType=" + periodType + " AND zdayNumber=" + dayNumber + " AND ztrip=" + trip + " AND "
                        + buildCreatorFilter(AppPreferences.getAccountShareId(database.context)), null, "zorderinperiod")) {
            if (cursor != null) {
                // Puts the cursor before the first row so the moveToNext loop starts with the
                // first visit.
                cursor.moveToPosition(-1);
                // All updated rows share one update stamp, computed once before the loop.
                final long shiftByOffset = DateUtils.shiftByOffset(System.currentTimeMillis(), false);
                final ContentValues contentValues = new ContentValues();
                // push every visit of the period one place down
                while (cursor.moveToNext()) {
                    contentValues.put("zorderinperiod", cursor.getInt(1) + 1);
                    DatabaseHelper.markUpdatedAt(contentValues, shiftByOffset);
                    database.update("zvisit", "z_pk=" + cursor.getInt(0), contentValues);
                    // The values are cleared after each row so one ContentValues instance serves
                    // every update.
                    contentValues.clear();
                }
            }
        }
        catch (Throwable t) {
            ErrorLogger.log(t, false);
        }
        return false;
    }

    /**
     * Imports one trip's visits and tags from sync JSON. It syncs travel tags, picks the visit
     * array, imports user POIs in their own transaction, saves each visit with
     * saveFullVisitRecord, flushes the DAO, stamps the trip, then adds visit tags in a second
     * transaction and deletes tags left without a visit. Each loop stops when syncControl reports
     * it is no longer running.
     */
    public static boolean importTripVisits(final int trip, final int tripIdShare, final boolean skipAccommodations, final org.json.JSONObject tripJson, final org.json.JSONArray userPois, final org.json.JSONArray visits, long lastFetched, final int dayOffset, final int firstDay, final int lastDay, final Database database, final SyncControl syncControl) {
        final String voyageType = tripJson.optString("voyage_type");
        final ContentValues contentValues = new ContentValues();
        // Voyage types organized_trip, organized_trip_2 and default_new count as organized: such
        // trips read visits from main_trip when present and keep only days inside
        // firstDay..lastDay after the offset.
        final boolean organized = "organized_trip".equalsIgnoreCase(voyageType) || "organized_trip_2".equalsIgnoreCase(voyageType)
                || "default_new".equalsIgnoreCase(voyageType);
        TagTravelSync.syncTagTravel(database, tripJson.optJSONArray("tags"), contentValues);
        contentValues.clear();
        final org.json.JSONObject mainTrip = tripJson.optJSONObject("main_trip");
        final org.json.JSONArray tripVisits;
        // For organized trips with a main_trip object, visits come from
        // main_trip.destinations.visits and lastFetched is replaced by the main trip's timestamp;
        // otherwise the visits argument is used.
        if (organized && mainTrip != null) {
            tripVisits = mainTrip.optJSONObject("destinations").optJSONArray("visits");
            lastFetched = mainTrip.optLong("timestamp");
        }
        else {
            tripVisits = visits;
        }
        // Progress total is three fixed steps plus one per visit and one per user POI: 10 visits
        // and 4 user POIs give 17.
        int steps = 3;
        if (tripVisits != null) {
            steps = 3 + tripVisits.length();
        }
        if (userPois != null) {
            steps += userPois.length();
        }
        final String message = database.context.getString(R.string.Extracting_data);
        final int step;
        // With a syncControl, step 1 is reported here and user POI progress continues from step 2;
        // without one it starts at 1.
        if (syncControl != null) {
            syncControl.updateProgress(new double[] { steps, 1.0 }, message, null);
            step = 2;
        }
        else {
            step = 1;
        }
        // User POIs are imported in their own transaction, before any visit is written.
        database.beginTransaction();
        Integer.valueOf(userPois != null ? userPois.length() : 0);
        UserPoiService.importUserPois(userPois, steps, step, syncControl, database);
        database.setTransactionSuccessful();
        database.endTransaction();
        if (tripVisits != null) {
            try {
                final SimpleDateFormat displayFormat = DateFormats.time12();
                final SimpleDateFormat sourceFormat = DateFormats.timeFormat();
                final int length = tripVisits.length();
                Integer.valueOf(length);
                final long shiftByOffset = DateUtils.shiftByOffset(System.currentTimeMillis(), false);
                for (int index = 0; index < length; index++) {
                    // After a stop the flush, trip stamp, tag transaction and cleanup below still
                    // run, and the method returns false.
                    if (syncControl != null && !syncControl.isRunning()) {
                        break;
                    }
                    final org.json.JSONObject visit = tripVisits.optJSONObject(index);
                    // With skipAccommodations set, visits whose period type id equals
                    // PeriodType.ACCOMMODATION's id are skipped.
                    if (skipAccommodations && visit.optInt("period_type_id") == PeriodType.ACCOMMODATION.idMtrip) {
                        continue;
                    }
                    // Days are shifted by dayOffset: day_number 8 with offset 5 becomes day 3,
                    // which an organized trip keeps only if it lies between firstDay and lastDay
                    // inclusive.
                    final int day = visit.optInt("day_number") - dayOffset;
                    if (organized && (day < firstDay || day > lastDay)) {
                        continue;
                    }
                    // start_t is converted from DateFormats.timeFormat text to DateFormats.time12
                    // text; if parsing fails the normalized original is kept and the error logged.
                    String startTime = StringUtils.normalize(visit.optString("start_t"));
                    try {
                        if (!StringUtils.isEmpty(startTime)) {
                            startTime = displayFormat.format(sourceFormat.parse(startTime));
                        }
                    }
                    catch (Exception ex) {
                        ErrorLogger.log(ex, true);
                    }
                    final org.json.JSONObject reminder = visit.optJSONObject("reminder");
                    final int poiId = visit.optInt("poi_id");
                    final int userPoiId = visit.optInt("user_poi_id");
                    final int periodType = visit.optInt("period_type_id");
                    final int orderInPeriod = visit.optInt("order_in_period");
                    final String reservationCode = visit.optString("reservation_code");
                    final String typeOfRoom = visit.optString("type_of_room");
                    final String comments = visit.optString("comments");
                    final int visitDuration = visit.optInt("visit_duration");
                    final boolean isOptional = visit.optBoolean("is_optional");
                    final String bookingUrl = visit.optString("booking_url");
                    final String reminderText = reminder != null ? reminder.toString() : "";
                    // The extra data saved with each visit is a JSON object holding
                    // active_for_every_traveler and other_user_infos, which saveFullVisitRecord
                    // encrypts. Every visit of the import gets the same shifted stamp for
                    // createdAt and updatedAt.
                    saveFullVisitRecord(poiId, userPoiId, day, periodType, orderInPeriod, trip, reservationCode, typeOfRoom,
                            comments, startTime, visitDuration, isOptional, bookingUrl, reminderText,
                            visit.optInt("creator_id"), shiftByOffset,
                            new org.json.JSONObject()
                                    .put("active_for_every_traveler", visit.optBoolean("active_for_every_traveler"))
                                    .put("other_user_infos", visit.optJSONArray("other_user_infos")).toString(),
                            database);
                }
                Integer.valueOf(length);
                // The DAO is flushed before the tag loop because insertVisitTags finds each
                // visit's primary key by querying zvisit.
                DaoFactory.getInstance(database.context).flush();
                // The trip's ZUPDATEDAT is stamped once the visits are written and before the
                // tags.
                touchTripUpdatedAt(tripIdShare, database);
                Integer.valueOf(length);
                database.beginTransaction();
                for (int index = 0; index < length; index++) {
                    if (syncControl != null && !syncControl.isRunning()) {
                        break;
                    }
                    final org.json.JSONObject visit = tripVisits.optJSONObject(index);
                    final int dayNumber = visit.optInt("day_number");
                    // The tag loop applies the same day window as the visit loop but not the
                    // accommodation skip; tags of a skipped visit find no visit row unless one
                    // already exists, get -1 as their visit key, and are removed by the cleanup
                    // below.
                    if (!organized || dayNumber - dayOffset >= firstDay && dayNumber - dayOffset <= lastDay) {
                        insertVisitTags(visit.optJSONArray("tags"), visit.optInt("poi_id"), visit.optInt("user_poi_id"),
                                dayNumber - dayOffset, visit.optInt("period_type_id"), visit.optInt("order_in_period"), trip, tripIdShare,
                                database);
                    }
                }
                database.setTransactionSuccessful();
                database.endTransaction();
                Integer.valueOf(length);
                // drop tags that could not be linked to a visit
                database.delete("ZMODELTRAVELTAG",
                        "ifnull(ZMODELTRAVELTAG.ZMODELID,-1)=-1 and ifnull(ZMODELTRAVELTAG.ZMODELIDSHARE,-1)=-1 and ZMODELTRAVELTAG.ZDESTINATIONID="
                                + tripIdShare + " and ZMODELTRAVELTAG.zmodeltype='visit'");
                // True when the import ran to the end: always without a syncControl, otherwise
                // only while it is still running.
                return syncControl == null || syncControl.isRunning();
            }
            catch (Exception ex) {
                // Failures are logged with device debug information and the trip's share id, and
                // the method falls through to the code below.
                ErrorLogger.logWithContext(ex, CursorUtils.getDebugInfo(database.context), String.valueOf(tripIdShare));
            }
        }
        // Reached only when there were no visits or the visit import threw, since the successful
        // path returns above; the key ends with the trip's share id, so share id 42 gives
        // LAST_TIME_TRIP_FETCHED42.
        AppPreferences.getInstance(database.context).putLong("LAST_TIME_TRIP_FETCHED".concat(String.valueOf(tripIdShare)), lastFetched);
        return false;
    }

    /**
     * Saves one fully described visit from sync data: POI ids, day, period, order, booking
     * details, start time, duration, optional flag, reminder JSON, creator and encrypted extra
     * data. With both ids non-positive nothing is saved; the period type is not checked. createdAt
     * and updatedAt both take fromDate. Exceptions are logged and swallowed.
     */
    public static boolean saveFullVisitRecord(final int poiId, final int userPoiId, final int dayNumber, final int periodType, final int orderInPeriod, final int trip, final String reservationCode, final String typeOfRoom, final String comments, final String visitStartTime, final int visitDuration, final boolean isOptional, final String bookingUrl, final String reminderElement, final int creatorId, final long fromDate, final String zData, final Database database) {
        if (poiId <= 0 && userPoiId <= 0) {
            return false;
        }
        try {
            final VisitEntity visit = new VisitEntity();
            visit.dayNumber = dayNumber;
            visit.periodType = periodType;
            visit.orderInPeriod = orderInPeriod;
            visit.poiId = poiId;
            visit.userPoiId = userPoiId;
            visit.trip = trip;
            visit.createdAt = fromDate;
            visit.updatedAt = fromDate;
            visit.reservationCode = reservationCode;
            visit.typeOfRoom = typeOfRoom;
            visit.comments = comments;
            visit.startTime = visitStartTime;
            visit.visitDuration = visitDuration;
            visit.isOptional = isOptional;
            visit.bookingUrl = bookingUrl;
            visit.reminder = reminderElement;
            visit.creatorId = creatorId;
            final Context ctx = database.context;
            // zData is encrypted with a key built from the same three string resources that
            // buildAccommodationDetailRows uses, and save is called with false, whereas
            // insertVisit and insertSharedVisit pass true.
            visit.data = CryptoUtils.encrypt(CryptoUtils.buildKey(ctx.getString(R.string.ASDADFGTT_sk),
                    ctx.getString(R.string.ASDADFGTT_em), ctx.getString(R.string.ASDADFGTT_ss)), zData);
            DaoFactory.getInstance(ctx).save(visit, false);
        }
        catch (Throwable t) {
            ErrorLogger.log(t, false);
        }
        return false;
    }

    /**
     * Sets ZUPDATEDAT of the trip with the given share id to the raw current time, without the
     * DateUtils.shiftByOffset conversion used for visit stamps. Negative share ids are ignored;
     * true means the update ran.
     */
    private static boolean touchTripUpdatedAt(final int tripIdShare, final Database database) {
        if (tripIdShare < 0) {
            return false;
        }
        try {
            final ContentValues contentValues = new ContentValues();
            contentValues.put("ZUPDATEDAT", System.currentTimeMillis());
            database.update("ZTRIP", "ztrip.ZIDSHARE=".concat(String.valueOf(tripIdShare)), contentValues);
            return true;
        }
        catch (Throwable t) {
            ErrorLogger.log(t, false);
            return false;
        }
    }

    /**
     * Links travel tags to one visit. visitPk is an SQL expression, evaluated inside each insert,
     * that finds the visit by day, period, order, trip and POI key, or gives -1. For day 3, period
     * 2, order 1, trip 7 and poiId 55 it matches 'zdaynumber=3 AND zperiodType=2 AND
     * zorderinperiod=1 AND ztrip=7 AND ZPOI =55'; when poiId is not positive, userPoiId is matched
     * against ZPOIIDSHARE. Returns 1 when tags were processed, -1 for no tags or an error.
     */
    private static int insertVisitTags(final org.json.JSONArray tags, final int poiId, final int userPoiId, final int dayNumber, final int periodType, final int orderInPeriod, final int trip, final int tripIdShare, final Database database) {
        try {
            if (tags != null && tags.length() > 0) {
                final String visitPk = "COALESCE( (SELECT z_pk FROM zvisit WHERE " + new StringBuilder("zdaynumber=").append(dayNumber)
                        .append(" AND zperiodType=").append(periodType).append(" AND zorderinperiod=").append(orderInPeriod)
                        .append(" AND ztrip=").append(trip)
                        .append(poiId > 0 ? " AND ZPOI =".concat(String.valueOf(poiId))
                                : " AND ZPOIIDSHARE =".concat(String.valueOf(userPoiId))).toString() + " limit 1), -1)";
                for (int i = 0; i < tags.length(); i++) {
                    // Tags without a positive id are skipped; each kept one is written with INSERT
                    // OR REPLACE, with the trip's share id as destination and -1 as the share-side
                    // model id.
                    final int tagId = tags.optJSONObject(i).optInt("id");
                    if (tagId > 0) {
                        database.execSql("insert or replace into ZMODELTRAVELTAG ( ZDESTINATIONID,zmodelid,ZMODELIDSHARE,ZTAG,zmodeltype)  VALUES (?,"
                                + visitPk + ",?,?,?) ",
                                new String[] { String.valueOf(tripIdShare), "-1", String.valueOf(tagId), "visit" });
                    }
                }
                return 1;
            }
        }
        catch (Throwable t) {
            ErrorLogger.log(t, false);
        }
        return -1;
    }

    /**
     * Deletes all visits on one trip day and period that the current account may change, without
     * touching the trip; the result follows database.delete and an exception gives false.
     */
    public static boolean deleteVisitsOfPeriod(final int dayNumber, final int periodType, final int trip, final Database database) {
        try {
            return database.delete("zvisit",
                    " zperiodType=" + periodType + " AND zdaynumber=" + dayNumber + " AND ztrip=" + trip + " AND "
                            + buildCreatorFilter(AppPreferences.getAccountShareId(database.context)), null);
        }
        catch (Exception ex) {
            ErrorLogger.log(ex, false);
            return false;
        }
    }

    /**
     * Builds an in-memory cursor for a day: for each non-accommodation period type of the selected
     * guide, in configured order, a header row followed by that period's visits from the main
     * trip. Headers use id -periodType, so they never clash with positive POI keys, and carry 1 in
     * the header column. Work stops once the fragment's activity is gone; if the period query
     * fails an empty cursor is returned.
     */
    public static MatrixCursor queryPeriodTypeRows(final int dayNumber, final Trip trip, final BaseMtripFragment fragment) {
        final MatrixCursor matrixCursor = new MatrixCursor(PoiSqlColumns.poiHeaderColumns);
        final Cursor periodTypes;
        try {
            final Database database = DatabaseHelper.getInstance(fragment.getContext());
            periodTypes = database.rawQuery(" SELECT zperiodtype.zidmtrip AS ZPERIODTYPE_ZIDMTRIP,zperiodtype.ZISACCOMMODATION AS ZPERIODTYPE_ZISACCOMMODATION,ZPERIODTYPECONFITEM.zposition AS ZPERIODTYPE_ZPOSITION ,"
                    + PoiSqlColumns.coalesceTwo("PERIODTYPETRANSLATION.zname", "zperiodtype.zname")
                    + " AS ZPERIODTYPE_ZNAME FROM zperiodtype  left join zguide on zguide.zisselected=1 "
                    + SqlFilters.joinPeriodTypeTranslation(AppPreferences.getLanguageCode(database.context))
                    + " LEFT JOIN ZPERIODTYPECONFITEM ON ZPERIODTYPECONFITEM.ZPERIODTYPECONF=zguide.ZPERIODTYPECONF WHERE ZPERIODTYPECONFITEM.ZPERIODTYPE=ZPERIODTYPE.zidmtrip  order by ZPERIODTYPECONFITEM.zposition asc ",
                    null);
        }
        catch (Exception ex) {
            ErrorLogger.log(ex, false);
            return matrixCursor;
        }
        int next = 1;
        try {
            while (periodTypes != null && periodTypes.moveToNext() && !fragment.isActivityGone()) {
                final int periodType = Database.getInt(periodTypes, "ZPERIODTYPE_ZIDMTRIP");
                // The header is filled before the accommodation check, but an accommodation period
                // is skipped entirely, header and visits alike.
                final Poi header = new Poi(-periodType);
                header.isHeader = true;
                header.name = periodTypes.getString(periodTypes.getColumnIndex("ZPERIODTYPE_ZNAME"));
                header.periodType = periodType;
                header.dayNumber = dayNumber;
                if (Database.getInt(periodTypes, "ZPERIODTYPE_ZISACCOMMODATION") == 1) {
                    continue;
                }
                // The visits always come from the main trip; the trip argument only decides
                // whether empty periods are hidden.
                try (Cursor visits = queryPeriodVisits(dayNumber, periodType, DatabaseHelper.getInstance(fragment.getContext()))) {
                    // hasVisits is set whenever the period has rows, even when the header row
                    // itself is not added.
                    header.hasVisits = visits != null && visits.getCount() > 0;
                    // period header row, unless empty periods are hidden or the period has no position
                    if ((trip == null || !trip.hideEmptyPeriods || visits == null || visits.getCount() > 0)
                            && periodTypes.getInt(2) != -1) {
                        // The position test reads the third selected column,
                        // ZPERIODTYPE_ZPOSITION; when the header is left out, the period's visit
                        // rows are still added below it.
                        matrixCursor.addRow(new Object[] { header.id, header.rating, header.name, header.picture,
                                header.categoryName, header.dayNumber, header.periodType, header.rowIndex,
                                header.getLatitude(), header.getLongitude(), header.orderInPeriod, header.idMtrip,
                                header.checked ? 1 : 0, header.isHeader ? 1 : 0, header.hasVisits ? 1 : 0,
                                header.cityAreaName, -1, "", header.yelp, header.visitPk, header.creatorId,
                                header.municipality });
                    }
                    while (!fragment.isActivityGone() && visits != null && visits.moveToNext()) {
                        final int id = Database.getInt(visits, "_id");
                        final float rating = Database.getFloat(visits, "ZA_ZRATING");
                        final String name = Database.getString(visits, "ZA_ZNAME");
                        final int columnIndex = visits.getColumnIndex("ZA_ZPICTURE");
                        final String picture = columnIndex >= 0 ? visits.getString(columnIndex) : null;
                        final String categoryName = Database.getString(visits, "ZCATEGORY_ZNAME");
                        // Visit rows set checked, header and hasVisits to 0 and fill the subject
                        // id and symbol where header rows have -1 and an empty string; next gives
                        // them a running index from 1 that continues across periods.
                        matrixCursor.addRow(new Object[] { id, rating, name, picture, categoryName,
                                dayNumber, periodType, next,
                                Database.getDouble(visits, "ZA_ZLATITUDE"),
                                Database.getDouble(visits, "ZA_ZLONGITUDE"),
                                Database.getInt(visits, "ZVISIT_ZORDERINPERIOD"),
                                Database.getInt(visits, "ZA_ZIDMTRIP"),
                                0, 0, 0,
                                Database.getString(visits, "ZCITYAREA_ZNAME"),
                                Database.getInt(visits, "ZA_ZSUBJECT"),
                                Database.getString(visits, "ZSYMBOL"),
                                Database.getString(visits, "ZA_HAS_YELP"),
                                Database.getInt(visits, "ZVISIT_Z_PK"),
                                Database.getInt(visits, "ZVISIT_ZCREATORID"),
                                Database.getString(visits, "ZA_ZMUNICIPALITY") });
                        // Only visit rows advance next; header rows take the Poi's own rowIndex.
                        next++;
                    }
                }
                catch (Exception ex) {
                    ErrorLogger.log(ex, false);
                }
            }
        }
        catch (Exception ex) {
            ErrorLogger.log(ex, false);
        }
        finally {
            // Only the period-type cursor needs closing here; each visits cursor is closed by its
            // try-with-resources.
            if (periodTypes != null) {
                periodTypes.close();
            }
        }
        return matrixCursor;
    }

    /**
     * Returns the visits of one day and period on the main trip whose POI is active, not hidden
     * and not an activity or free_text subject, one row per POI (GROUP BY _id) in order-in-period
     * order. The period condition rides inside the day argument of joinDayVisits: day 3 and period
     * 2 give '3 AND ZVISIT.zperiodType=2'. Errors give null.
     */
    private static Cursor queryPeriodVisits(final int dayNumber, final int periodType, final Database database) {
        final String languageCode = AppPreferences.getLanguageCode(database.context);
        final String joins = SqlFilters.joinDayVisits(dayNumber + " AND ZVISIT.zperiodType=" + periodType) + SqlFilters.joinCategoryTranslation("ZPOI.ZCATEGORY", languageCode)
                + SqlFilters.joinCityArea("ZPOI.ZCITYAREA", languageCode) + SqlFilters.joinPoiDetails(languageCode)
                + " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE ";
        try {
            return database.query("ztrip", joins, PoiSqlColumns.poiCoalescedProjection,
                    "ztrip.zismain=1 AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND zsubject.ztype != 'free_text' AND zsubject.ztype != 'activity' GROUP BY _id ORDER BY ZVISIT.ZORDERINPERIOD ",
                    new String[0], null);
        }
        catch (Throwable t) {
            ErrorLogger.log(t, false);
            return null;
        }
    }
}
