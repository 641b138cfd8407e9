/*
 * Reads and writes the trip-destination tables through the Database wrapper; every method is
 * static and none keeps state between calls. Readers build long SELECTs over the main voyage
 * (zismain=1) and pack several fields into one text column, with fields joined by '---###---' and
 * list entries joined by '_#_'. Cursor-returning readers hand back open cursors that the caller
 * must close. Writers turn API JSON into ZDESTINATIONS rows through a ContentValues the caller
 * supplies, and insertDestinationJson goes on to insertAccommodations and insertSuggestedTags.
 * Failures are mostly logged via ErrorLogger and mapped to null, -1, false or an empty result,
 * while the insert methods let ParseException and JSONException escape.
 */
package com.velbevik.guide;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.velbevik.database.CursorReader;
import com.velbevik.database.Database;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.database.PoiSqlColumns;
import com.velbevik.database.SqlFilters;
import com.velbevik.dao.services.SyncControl;
import com.velbevik.dao.model.voyage.TravelTypeChecker;
import com.velbevik.model.PeriodType;
import com.velbevik.itinerary.model.CurrentTrip;
import com.velbevik.image.ImageResolver;
import com.velbevik.offline.FileStorage;
import com.velbevik.osm.bounds.RegionBounds;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.Strings;
import com.velbevik.tools.Tracer;
import com.velbevik.util.DateUtils;
import com.velbevik.view.fragment.vcc.VccListFragment.VccItem;

import com.runawaytrips.guides.alicante.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Holds no fields and only static helpers; each query string is assembled anew on every call, with
 * the language code and numeric ids concatenated into the text.
 */
public final class DestinationQueries {

    /**
     * Returns one row per visible destination (ZSHOWINDESTINATION=1) of the main voyage whose
     * transport type is empty or null, in primary-key order, so flight and other transport rows
     * are left out. The base is ZVOYAGE left-joined to its destinations, the main trip, the first
     * visit of the destination's day and the SqlFilters translation joins. A voyage without
     * destinations still yields one row, with null destination columns. The caller owns the cursor
     * and must close it.
     */
    public static Cursor queryDestinations(Database db) {
        // ZDS_GUIDE_LIST and ZDS_GUIDE_MAP_LIST are '_#_'-joined entries of sku, name, destination
        // id, departure IATA (-1 when null) and download status (10 when null). They come from the
        // same voyage's visible non-accommodation rows that are undated when this row is, share
        // its start date, end on its start date on organized trips, or, on untyped voyages, are
        // undated with the same id. The map variant shows zname when the row has no guide id.
        // ZDS_GUIDE_SKU_LIST holds the distinct skus of the same set.
        try {
            // The code is pasted between single quotes in the ZFIRSTVISITINFO subquery and passed
            // to both SqlFilters join builders, so the names the query returns follow the current
            // language setting.
            String language = AppPreferences.getLanguageCode(db.context);
            // ZDS_ZNAME takes the POI translation when ZPOI_ID>0, else the user-POI translation
            // when ZUSER_POI>0, else the destination translation, each falling back to ZGUIDENAME.
            // ZFIRSTVISITINFO packs POI name, image file name, picture id (-1 if none) and picture
            // URI. ZDS_ZTRIPGEOPOINT is 'maxLat,maxLon|minLat,minLon' over the in-range
            // coordinates of a cruise's other legs or of an organized trip, else null. max_day is
            // the number of whole days between voyage start and end plus one, so a start and end
            // 48 hours apart give 3.
            return db.query("  select " + PoiSqlColumns.joinColumns(new String[]{"ZDESTINATIONS.z_pk as _id",
                    "coalesce(DESTINATIONTRANSLATION.zname,ZDESTINATIONS.ZGUIDENAME) as ZDS_GUIDENAME",
                    "ZDESTINATIONS.zstartdate    as zdestinations_zstartdate",
                    "ZDESTINATIONS.zenddate    as ZDESTINATIONS_zenddate", "ZDESTINATIONS.zidmtrip as ZDS_ZIDM",
                    "ZDESTINATIONS.zguidesku as ZGUIDE_SKU", "zvoyage.zidmtrip as ZVOYAGE_ZIDMTRIP",
                    "ZDESTINATIONS.ZARRIVAL_CITY as ZDES_ARRIVAL_CITY",
                    "ZDESTINATIONS.ZDEPARTURE_CITY as ZDES_DEPARTURE_CITY",
                    "ZDESTINATIONS.ZTRANSPORT_TYPE as ZDS_TRANSPORT_TYPE",
                    "ZDESTINATIONS.ZACTIVITYID as ZDS_ZACTIVITYID", "ZDESTINATIONS.ZSERVICEID as ZDS_ZSERVICEID",
                    " case when zdestinations.zpoi_id>0  then coalesce(DESTINATIONPOITRANSLATION.zname,ZDESTINATIONS.ZGUIDENAME)  else  case when zdestinations.zuser_poi>0 then coalesce(DESTINATIONPOIUSERTRANSLATION.zname,ZDESTINATIONS.ZGUIDENAME)  else  coalesce(DESTINATIONTRANSLATION.zname,ZDESTINATIONS.ZGUIDENAME)  end  end as ZDS_ZNAME",
                    "ZDESTINATIONS.ZNAME as ZDS_ZNAME2", "ZDESTINATIONS.ZDEPARTURE_HAS_TIME as ZDES_DEPARTURE_HAS_TIME",
                    "ZAIRLINECOMPANY.ZURL as ZAIRLINECOMPANY_ZURL",
                    "ZDESTINATIONS.zstartdate_tzr as ZDEST_zstartdate_tzr",
                    "ZVOYAGE.ZDESCRIPTION as ZVOYAGE_ZDESCRIPTION", "ZDESTINATIONS.ZPOI_ID as ZPOI_ID",
                    "ZDESTINATIONS.ZUSER_POI as ZUSER_POI", "ZDESTINATIONS.ZVISITS as ZDEST_ZVISITS",
                    "ZDESTINATIONS.zhasacco as ZHAS_BOOK_ACCO", "ZDESTINATIONS.zhaschecking as ZHAS_CHEKING",
                    "ZDESTINATIONS.zhasbookairport as ZHAS_BOOKING_AIRPORT",
                    "ZDESTINATIONS.ZPICTUREURI as ZDS_ZPICTUREURI",
                    "ZDESTINATIONS.ZTO_LAYOVER_REMAINING_TIME as ZTO_LAYOVER_REMAINING_TIME",
                    "ZDESTINATIONS.Z_IS_AIRPORT_TRANSFER_HIDDEN as Z_IS_AIRPORT_TRANSFER_HIDDEN",
                    "ZDESTINATIONS.Z_IS_CHECKING_HIDDEN as Z_IS_CHECKING_HIDDEN", "ZDESTINATIONS.zidmtrip as ZIDSHARE",
                    "ZVOYAGE.zjson as ZZVOYAGEJSON", "ZVOYAGE.ZSTARTDATE as ZVOYAGE_ZSTARTDATE",
                    "ZVOYAGE.ZENDDATE as ZVOYAGE_ZENDDATE", "ZVOYAGE.ZNAME as ZVOYAGE_ZNAME",
                    "ZVOYAGE.ZROLE as ZVOYAGE_ZROLE", "ZVOYAGE.ZBOOKINGSTATUS as ZVOYAGE_ZBOOKINGSTATUS",
                    " CASE WHEN ZDESTINATIONS.ZCRUISEID > 0  AND ifnull(ZDESTINATIONS.Ztransport_type, '') != 'cruise_type'  THEN  ZDESTINATIONS.ZDAY  else ZDESTINATIONS.ZDAY  end  as ZDS_ZDAY",
                    "ZDESTINATIONS.ZDAYDESTINATION as ZDS_ZDAYDESTINATION", VoyageQueries.onlineSqlCondition(),
                    "ZDESTINATIONS.ZMAINTRIP as ZDS_ZMAINTRIP",
                    " (ZDESTINATIONS.zlatitude || ';'  || ZDESTINATIONS.zlongitude) as ZDESTINATION_GEOPOINT",
                    "(select CASE when  ifnull(POITRANSLATION.zname,'')!=''  THEN POITRANSLATION.zname  else zpoi.zname  end  ||'---###---'||ifnull(zpicture.ZIMAGEFILENAME,'')  ||'---###---'|| ifnull(zpicture.zidmtrip,'-1')  || '---###---' || ifnull(zpicture.zuri, '') from ZPOI  LEFT JOIN zpicture ON ZPOI.zidshare=zpicture.zpoiidshare  LEFT JOIN ZTRANSLATION POITRANSLATION ON POITRANSLATION.ZMODELTYPE='poi'  AND POITRANSLATION.zlanguage= '"
                    + language
                    + "' AND POITRANSLATION.zmodelidshare=ZPOI.zidshare  where  ZPOI.zidshare>0 AND ZPOI.zidshare=ZFIRSTVISIT.zpoiidshare  limit 1) as ZFIRSTVISITINFO",
                    "ZDESTINATIONS.ZIDMTRIPACCOMMODATION as ZDESTINATIONS_ZIDMTRIPACCOMMODATION",
                    "  ZVOYAGE.zgroupid  as ZVOYAGE_ZGROUPID ",
                    " CASE WHEN ZDESTINATIONS.ZCRUISEID > 0 AND ifnull(ZDESTINATIONS.Ztransport_type, '') =='cruise_type' THEN (  SELECT  max(DEST.zlatitude) || ',' || max(DEST.zlongitude) || '|' || min(DEST.zlatitude) || ',' || min(DEST.zlongitude)  from zdestinations DEST  WHERE  DEST.zvoyageid = zvoyage.zidmtrip  AND DEST.zshowindestination=1  AND (  DEST.ZCRUISEID =ZDESTINATIONS.ZCRUISEID  AND ifnull(DEST.Ztransport_type, '') !='cruise_type' )  AND (  DEST.zlatitude between -90 and 90 ) AND ( DEST.zlongitude between -180 and 180 )  )  ELSE    CASE WHEN ifnull(zvoyage.ztraveltype, '') =='organized_trip'  or ifnull(zvoyage.ztraveltype, '') =='organized_trip_2' THEN (  SELECT   max(DEST.zlatitude) || ',' || max(DEST.zlongitude) || '|' || min(DEST.zlatitude) || ',' || min(DEST.zlongitude)  from zdestinations DEST  WHERE  DEST.zvoyageid = zvoyage.zidmtrip  AND DEST.zshowindestination=1  AND (  DEST.zlatitude between -90 and 90 ) AND ( DEST.zlongitude between -180 and 180)  ) else null END  END  as ZDS_ZTRIPGEOPOINT",
                    "zdestinations.ZCRUISEID as ZDS_CRUISEID", "zdestinations.ZENDTIME as ZDS_ENDTIME",
                    "zdestinations.ZSTARTTIME as ZDS_STARTTIME", "zdestinations.ZSKPKG as ZDS_ZSKPKG",
                    " ZVOYAGE.ZUSERSHIPSTOPEXPIRATION as ZVOYAGE_ZEXPIRATION",
                    " ZVOYAGE.ZUSERSHIPSTOPLAT as ZVOYAGE_ZSHIPLAT", " ZVOYAGE.ZUSERSHIPSTOPLON as ZVOYAGE_ZSHIPLON",
                    " case when ZDESTINATIONS .ZCRUISEID>0 and ifnull(ZDESTINATIONS .Ztransport_type,'')!='cruise_type' then (select  DEST.zstartdate  from ZDESTINATIONS DEST where DEST.zvoyageid=zdestinations.zvoyageid and DEST .ZCRUISEID=ZDESTINATIONS .ZCRUISEID and DEST .Ztransport_type=='cruise_type'  limit 1 )  else -1 end as ZDS_CRUISE_START_DATE",
                    " ( (( zvoyage.zenddate -zvoyage.zstartdate )/(60*60*24*1000) )+1) as max_day",
                    " ( select group_concat(DEST_CONT_zguidesku  || '---###---' || DEST_CONT_zguidename  || '---###---' || DEST_CONT_zguideid  || '---###---' || ifnull(DEST_CONT_ZDEPARTURE_IATA,-1)  || '---###---' || ifnull(DEST_CONT_ZDOWNLOADSTATUS,10) ,'_#_')  from (  select DEST_CONT.zidmtrip as DEST_CONT_zguideid  , DEST_CONT.zguidesku as DEST_CONT_zguidesku  , DEST_CONT.zguidename as DEST_CONT_zguidename  , DEST_CONT.ZDEPARTURE_IATA as DEST_CONT_ZDEPARTURE_IATA , DEST_CONT.ZDOWNLOADSTATUS as DEST_CONT_ZDOWNLOADSTATUS  from ZDESTINATIONS DEST_CONT  where DEST_CONT.zvoyageid=zvoyage.zidmtrip  and DEST_CONT.ZSHOWINDESTINATION=1  and DEST_CONT.ZISACCOMMODATION!=1  AND (ZDESTINATIONS.zstartdate is null  and DEST_CONT.zstartdate is null  or DEST_CONT.zstartdate=ZDESTINATIONS.zstartdate or DEST_CONT.zenddate=ZDESTINATIONS.zstartdate   and (   ifnull(ZVOYAGE.ZTRAVELTYPE, '') == 'organized_trip'  OR    ifnull(ZVOYAGE.ZTRAVELTYPE, '') == 'organized_trip_2'  )   or ((ZVOYAGE.ZTRAVELTYPE = 'null' or ifnull(ZVOYAGE.ZTRAVELTYPE,'')=='')  and ZDESTINATIONS.zstartdate is null and ZDESTINATIONS.ZIDMTRIP=DEST_CONT.ZIDMTRIP ) )  order by DEST_CONT.zstartdate asc , DEST_CONT.zenddate asc  )  ) as ZDS_GUIDE_LIST",
                    " ( select group_concat(DEST_CONT_zguidesku  || '---###---' || DEST_CONT_zguidename  || '---###---' || ifnull(DEST_CONT_zguideid,-1)  || '---###---' || ifnull(DEST_CONT_ZDEPARTURE_IATA,-1)  || '---###---' || ifnull(DEST_CONT_ZDOWNLOADSTATUS,10) ,'_#_')  from (  select DEST_CONT.zidmtrip as DEST_CONT_zguideid , DEST_CONT.zguidesku as DEST_CONT_zguidesku  , case when DEST_CONT.ZGUIDEID>0 then DEST_CONT.zguidename else DEST_CONT.zname end as DEST_CONT_zguidename  , DEST_CONT.ZDEPARTURE_IATA as DEST_CONT_ZDEPARTURE_IATA  , DEST_CONT.ZDOWNLOADSTATUS as DEST_CONT_ZDOWNLOADSTATUS  from ZDESTINATIONS DEST_CONT  where DEST_CONT.zvoyageid=zvoyage.zidmtrip  and DEST_CONT.ZSHOWINDESTINATION=1  and DEST_CONT.ZISACCOMMODATION!=1  AND (  ZDESTINATIONS.zstartdate is null  and DEST_CONT.zstartdate is null  or DEST_CONT.zstartdate=ZDESTINATIONS.zstartdate  or DEST_CONT.zenddate=ZDESTINATIONS.zstartdate   and (   ifnull(ZVOYAGE.ZTRAVELTYPE, '') == 'organized_trip'  OR    ifnull(ZVOYAGE.ZTRAVELTYPE, '') == 'organized_trip_2'  )   or ((ZVOYAGE.ZTRAVELTYPE = 'null'  or ifnull(ZVOYAGE.ZTRAVELTYPE,'')=='')  and ZDESTINATIONS.zstartdate is null and ZDESTINATIONS.ZIDMTRIP=DEST_CONT.ZIDMTRIP ) )  order by DEST_CONT.zstartdate asc , DEST_CONT.zenddate asc  )  ) as ZDS_GUIDE_MAP_LIST",
                    " (select group_concat(DEST_CONT_zguidesku ,'_#_')  from  (select distinct  DEST_CONT.zguidesku as DEST_CONT_zguidesku  from ZDESTINATIONS DEST_CONT  where  DEST_CONT.zvoyageid=zvoyage.zidmtrip  and DEST_CONT.ZSHOWINDESTINATION=1  and DEST_CONT.ZISACCOMMODATION!=1  AND ( ZDESTINATIONS.zstartdate is null and DEST_CONT.zstartdate is null or DEST_CONT.zstartdate=ZDESTINATIONS.zstartdate  or DEST_CONT.zenddate=ZDESTINATIONS.zstartdate   and (   ifnull(ZVOYAGE.ZTRAVELTYPE, '') == 'organized_trip'  OR    ifnull(ZVOYAGE.ZTRAVELTYPE, '') == 'organized_trip_2'  )   or ((ZVOYAGE.ZTRAVELTYPE = 'null' or ifnull(ZVOYAGE.ZTRAVELTYPE,'')=='') and ZDESTINATIONS.zstartdate is null and ZDESTINATIONS.ZIDMTRIP=DEST_CONT.ZIDMTRIP ) ) ))  as ZDS_GUIDE_SKU_LIST",
                    "zvoyage.ZTRAVELTYPE as ZVOYAGE_ZTRAVELTYPE",
                    "ZDESTINATIONS.ZIDENTIFIER as ZDESTINATIONS_ZIDENTIFIER",
                    "ZDESTINATIONS.ZDOWNLOADSTATUS as ZDS_ZDOWNLOADSTATUS",
                    "(  select max(zenddate) from ZDESTINATIONS DEST  where  ZDESTINATIONS.zidmtrip=dest.zidmtrip  and ((DEST.ZPOI_ID <1 or DEST.ZPOI_ID is null)  and (DEST.ZUSER_POI is null or DEST.ZUSER_POI <1)) )  AS REAL_END_DATE",
                    " zvoyage.ZSHOULDUPDATE as ZVOYAGE_ZSHOULDUPDATE"})
                    + " from ZVOYAGE  LEFT JOIN ZDESTINATIONS ON ZDESTINATIONS.zvoyageid=zvoyage.zidmtrip  AND ZDESTINATIONS.ZSHOWINDESTINATION=1  LEFT JOIN ztrip ON ztrip.zidshare=zdestinations.ZMAINTRIP  LEFT JOIN ZVISIT ZFIRSTVISIT ON ztrip.z_pk=ZFIRSTVISIT.ztrip  AND ZFIRSTVISIT.zdaynumber=ZDESTINATIONS.ZDAY  AND ZDESTINATIONS.ZDAYINTRIP=1  AND ifnull(ZFIRSTVISIT.zorderinperiod,-1)=0   AND ZFIRSTVISIT.zperiodtype="
                    + PeriodType.DAY.idMtrip + " LEFT JOIN zguide ON zguide.zguidetype='app' "
                    + SqlFilters.destinationTranslationJoins(language)
                    + SqlFilters.destinationPoiTranslationJoins(language)
                    + " where  zvoyage.zidmtrip>0  AND zvoyage.zismain=1   AND ifnull(ZDS_TRANSPORT_TYPE, '') == ''   ORDER BY  _id  asc ",
                    (String[]) null);
        } catch (Exception e) {
            // Any failure, including one raised by the SQL itself, is logged through ErrorLogger
            // and turned into null, so callers must check for null before moving the cursor.
            ErrorLogger.log(e, false);
            return null;
        }
    }

    /**
     * Returns the main voyage's visible destinations with extra booking, accommodation, ancillary
     * and group columns, collapsed by an outer GROUP BY over the inner select. On 'default_new'
     * voyages, day rows (ZDAYDESTINATION>0, main trip set, no transport type) that share a
     * destination id merge into one. On other voyages, such day rows with no activity or service
     * merge per day number. Every other row keeps its own group through its _id. Unlike
     * queryDestinations, transport rows are kept.
     */
    public static Cursor queryDestinationsGrouped(Database db) {
        // The outer ORDER BY sorts 'default_new' voyages by _id first. Otherwise it puts main-trip
        // rows on day 0 or 1 that carry a transport type, an activity, or (off day 1) a service
        // first. Next it moves transport, activity and service rows on the last day (max_day)
        // behind all others, then sorts main-trip rows by ZDAYDESTINATION. Organized-trip
        // transport rows on middle days follow by start date, then activities and services by
        // ascending _id, plain day rows by descending _id, and rows outside the main trip by
        // ascending _id.
        try {
            // Passed to buildGroupInfoSql, where it lets group info owned by this account match
            // even when the voyage has no group id.
            int accountId = AppPreferences.getAccountShareId(db.context);
            // Spliced as a quoted literal into the first-visit and accommodation-address
            // subqueries and passed to the SqlFilters translation joins.
            // ZVOYAGE_ZHAS_AT_LEASE_ONE_GUIDE ignores 'ghost_city' skus while the _2 variant
            // counts any non-empty sku. ZHASVISIT is the pk of one visit on the row's day whose
            // POI resolves through any of its three ids, skipping period-type-7 visits at order 0
            // that have no description text.
            String language = AppPreferences.getLanguageCode(db.context);
            // ZANCIDA picks one ancillary detail, or null if none fits. It is the airport transfer
            // for a timed 'Plane' or 'Private Flight' row whose transfer is bookable and not
            // hidden. Failing that, it is the accommodation when zhasacco is 1 and the voyage type
            // is neither organized value, or else cruise tours for a 'cruise_type' row.
            // ZANCIDIRECTOACC applies only to accommodation rows whose group has a
            // 'directions_to_accommodation' ancillary. It gives the best transport option (taxi
            // first, then a 'Drive' title, then lowest position), packed as kind, duration, symbol
            // and three prices with '' or -1 defaults.
            return db.query(" select * from (  select " + PoiSqlColumns.joinColumns(new String[]{"ZDESTINATIONS.z_pk as _id",
                    "coalesce(DESTINATIONTRANSLATION.zname,ZDESTINATIONS.ZGUIDENAME) as ZDS_GUIDENAME",
                    "ZDESTINATIONS.zstartdate    as zdestinations_zstartdate",
                    "ZDESTINATIONS.zenddate    as ZDESTINATIONS_zenddate", "ZDESTINATIONS.zidmtrip as ZDS_ZIDM",
                    "ZDESTINATIONS.zguidesku as ZGUIDE_SKU", "zvoyage.zidmtrip as ZVOYAGE_ZIDMTRIP",
                    "ZDESTINATIONS.ZARRIVAL_CITY as ZDES_ARRIVAL_CITY",
                    "ZDESTINATIONS.ZDEPARTURE_CITY as ZDES_DEPARTURE_CITY",
                    "ZDESTINATIONS.ZTRANSPORT_TYPE as ZDS_TRANSPORT_TYPE",
                    "ZDESTINATIONS.ZACTIVITYID as ZDS_ZACTIVITYID", "ZDESTINATIONS.ZSERVICEID as ZDS_ZSERVICEID",
                    "ZDESTINATIONS.ZHASSAFETYSCORES as ZDEST_ZHASSAFETYSCORES",
                    " case when zdestinations.zpoi_id>0  then coalesce(DESTINATIONPOITRANSLATION.zname,ZDESTINATIONS.ZGUIDENAME)  else  case when zdestinations.zuser_poi>0 then coalesce(DESTINATIONPOIUSERTRANSLATION.zname,ZDESTINATIONS.ZGUIDENAME)  else  coalesce(DESTINATIONTRANSLATION.zname,ZDESTINATIONS.ZGUIDENAME)  end  end as ZDS_ZNAME",
                    "ZDESTINATIONS.ZNAME as ZDS_ZNAME2", "ZDESTINATIONS.ZDEPARTURE_HAS_TIME as ZDES_DEPARTURE_HAS_TIME",
                    "ZAIRLINECOMPANY.ZURL as ZAIRLINECOMPANY_ZURL",
                    "ZDESTINATIONS.zstartdate_tzr as ZDEST_zstartdate_tzr",
                    "ZVOYAGE.ZDESCRIPTION as ZVOYAGE_ZDESCRIPTION", "ZDESTINATIONS.ZPOI_ID as ZPOI_ID",
                    "ZDESTINATIONS.ZUSER_POI as ZUSER_POI", "ZDESTINATIONS.ZVISITS as ZDEST_ZVISITS",
                    "ZDESTINATIONS.zhasacco as ZHAS_BOOK_ACCO", "ZDESTINATIONS.zhaschecking as ZHAS_CHEKING",
                    "ZDESTINATIONS.zhasbookairport as ZHAS_BOOKING_AIRPORT",
                    "ZDESTINATIONS.ZPICTUREURI as ZDS_ZPICTUREURI",
                    "ZDESTINATIONS.ZTO_LAYOVER_REMAINING_TIME as ZTO_LAYOVER_REMAINING_TIME",
                    "ZDESTINATIONS.Z_IS_AIRPORT_TRANSFER_HIDDEN as Z_IS_AIRPORT_TRANSFER_HIDDEN",
                    "ZDESTINATIONS.Z_IS_CHECKING_HIDDEN as Z_IS_CHECKING_HIDDEN", "ZDESTINATIONS.zidmtrip as ZIDSHARE",
                    "ZVOYAGE.zjson as ZZVOYAGEJSON", "ZVOYAGE.ZSTARTDATE as ZVOYAGE_ZSTARTDATE",
                    "ZVOYAGE.ZENDDATE as ZVOYAGE_ZENDDATE", "ZVOYAGE.ZNAME as ZVOYAGE_ZNAME",
                    "ZVOYAGE.ZROLE as ZVOYAGE_ZROLE", "ZVOYAGE.ZBOOKINGSTATUS as ZVOYAGE_ZBOOKINGSTATUS",
                    "ZVOYAGE.ZIDENTIFIER as ZVOYAGE_IDENTIFIER", "ZVOYAGE.ZSMTOKEN as ZVOYAGE_SMTOKEN",
                    " CASE WHEN ZDESTINATIONS.ZCRUISEID > 0  AND ifnull(ZDESTINATIONS.Ztransport_type, '') != 'cruise_type'  THEN  ZDESTINATIONS.ZDAY  else ZDESTINATIONS.ZDAY  end  as ZDS_ZDAY",
                    "ZDESTINATIONS.ZDAYDESTINATION as ZDS_ZDAYDESTINATION", VoyageQueries.onlineSqlCondition(),
                    "ZDESTINATIONS.ZMAINTRIP as ZDS_ZMAINTRIP",
                    " (ZDESTINATIONS.zlatitude || ';'  || ZDESTINATIONS.zlongitude) as ZDESTINATION_GEOPOINT",
                    " ( SELECT VISIT.Z_pk  FROM ZVISIT VISIT LEFT JOIN zpoi poiidshare ON poiidshare.zidshare = VISIT.zpoiidshare  LEFT JOIN zpoi poiidmtrip ON poiidmtrip.zidmtrip = VISIT.ZPOI  LEFT JOIN zpoi poilocal ON poilocal.zidshare = VISIT.ZPOIIDLOCAL  left join zsubject poisharesubject on poisharesubject.zidmtrip=poiidshare.zsubject  left join zsubject poiidmdtripsubject on poiidmdtripsubject.zidmtrip=poiidmtrip.zsubject  left join zsubject poilocalsubject on poilocalsubject.zidmtrip=poilocal.zsubject  WHERE  ztrip.z_pk = VISIT.ztrip AND  CASE WHEN ZDESTINATIONS.ZCRUISEID > 0 AND ifnull(ZDESTINATIONS.Ztransport_type, '') != 'cruise_type'  THEN   VISIT.zdaynumber =   ZDESTINATIONS.ZDAY  else   VISIT.zdaynumber = ZDESTINATIONS.ZDAY  and ZDESTINATIONS.ZDAYINTRIP=1  end    AND ( poiidshare.z_pk > 0 or poiidmtrip.z_pk > 0 or poilocal.z_pk > 0)  AND (  VISIT.zperiodtype != 7  OR (VISIT.zperiodtype = 7 AND ( VISIT.zorderinperiod > 0  OR ( select description.z_pk from zdescription description where  (  VISIT.zpoiidshare>0  and description.zpoiidshare=VISIT.zpoiidshare  OR  VISIT.ZPOI>0  AND description.ZPOI=VISIT.ZPOI  )  AND ifnull(description.ztexthtml,'')!=''  limit 1 )>0  )  ) )  LIMIT 1  ) AS ZHASVISIT",
                    "(select CASE when  ifnull(POITRANSLATION.zname,'')!=''  THEN POITRANSLATION.zname  else zpoi.zname  end  ||'---###---'||ifnull(zpicture.ZIMAGEFILENAME,'')  ||'---###---'|| ifnull(zpicture.zidmtrip,'-1')  || '---###---' || ifnull(zpicture.zuri, '') from ZPOI  LEFT JOIN zpicture ON ZPOI.zidshare=zpicture.zpoiidshare  LEFT JOIN ZTRANSLATION POITRANSLATION ON POITRANSLATION.ZMODELTYPE='poi'  AND POITRANSLATION.zlanguage= '"
                    + language
                    + "' AND POITRANSLATION.zmodelidshare=ZPOI.zidshare  where  ZPOI.zidshare>0 AND ZPOI.zidshare=ZFIRSTVISIT.zpoiidshare  limit 1) as ZFIRSTVISITINFO",
                    " case when ifnull(ZDESTINATIONS.Ztransport_type, '')  in (  'Plane'  , 'Private Flight')  and ZDESTINATIONS.ZDEPARTURE_HAS_TIME==1  and ZDESTINATIONS.Z_IS_AIRPORT_TRANSFER_HIDDEN!=1 and ZDESTINATIONS.zhasbookairport==1  then   "
                    + AncillaryInfo.buildGroupAncillaryDetailSubquery("airport_transfer")
                    + "  else (  case when ZDESTINATIONS.zhasacco==1  and zvoyage.ztraveltype!='organized_trip'  and zvoyage.ztraveltype !='organized_trip_2' then  "
                    + AncillaryInfo.buildGroupAncillaryDetailSubquery("accommodation")
                    + "   else (  case  when  ifnull(ZDESTINATIONS.Ztransport_type, '') == 'cruise_type'  then     "
                    + AncillaryInfo.buildGroupAncillaryDetailSubquery("cruise_tours_activities") + "   end  ) end  ) end as ZANCIDA",
                    AncillaryInfo.buildGroupAncillaryDetailSubquery("satisfaction_survey") + "  as ZANCIDASATIS",
                    AncillaryInfo.buildGroupAncillaryIdSubquery("add_to_itinerary") + "  as ZANCIDAADDTOITI",
                    " ( select  coalesce(ZTRANSPORTOPTION.ZKING,'')  ||'---###---' || coalesce(ZTRANSPORTOPTION.ZTOTALDURATION,'-1') ||'---###---' || coalesce(ZTRANSPORTOPTION.zsymbol,'')  ||'---###---' || coalesce(ZTRANSPORTOPTION.ZPRICE,'-1')  ||'---###---' || coalesce(ZTRANSPORTOPTION.ZPRICELOW,'-1')  ||'---###---' || coalesce(ZTRANSPORTOPTION.ZPRICEHIGH,'-1')  from ZTRANSPORTOPTION  where  ZDESTINATIONS.ZISACCOMMODATION=1 and ZDESTINATIONS.ZIDMTRIPACCOMMODATION>0  and ZTRANSPORTOPTION.ZACCOMMODATIONID=ZDESTINATIONS.ZIDMTRIPACCOMMODATION  and (  select zancillary.zidmtrip  from ZGROUPANCILLARY  left join zancillary on zancillary.zidmtrip=ZGROUPANCILLARY.zancillary and zancillary.ZISCUSTOM=ZGROUPANCILLARY.ZANCILLARYISCUSTOM  where  ZGROUPANCILLARY.ZGROUPID=zvoyage.ZGROUPID  and zancillary.ztype='directions_to_accommodation' limit 1 ) >0  order by  case when ZTRANSPORTOPTION.ZKING='taxi' then 1 else 0 end desc , case when ZTRANSPORTOPTION.ZTITLE='Drive' then 1 else 0 end desc , ZTRANSPORTOPTION.zposition asc  limit 1 ) "
                    + "  as ZANCIDIRECTOACC",
                    "ZDESTINATIONS.ZIDMTRIPACCOMMODATION as ZDESTINATIONS_ZIDMTRIPACCOMMODATION",
                    "( case when ifnull(ZDESTINATIONS.ZIDMTRIPACCOMMODATION,0) >0 then  (  select "
                    + SqlFilters.accommodationAddressColumn(language)
                    + " from ZACCOMMODATION  left join zpoi on ifnull(ZACCOMMODATION.zpoiidshare,-1)>0 and zpoi.zidshare=ZACCOMMODATION.zpoiidshare  or ifnull(ZACCOMMODATION.zpoi,-1)>0 and zpoi.zidmtrip=ZACCOMMODATION.zpoi  or ifnull(ZACCOMMODATION.zpoiidlocal,'')!='' and zpoi.zidlocal=ZACCOMMODATION.zpoiidlocal where ZACCOMMODATION.zidmtrip=ZDESTINATIONS.ZIDMTRIPACCOMMODATION and ifnull(zpoi.z_pk,-1)>0 ) end ) as ZACCOMMODATION_ADDRESS",
                    "( case when ifnull(ZDESTINATIONS.ZIDMTRIPACCOMMODATION,0) >0 then  (  select  "
                    + CursorReader.nullSafeColumn("ZACCOMMODATION.ZCHECKOUTTIME") + " ||'---###---'|| "
                    + CursorReader.nullSafeColumn("ZACCOMMODATION.ZUTCOFFSET")
                    + " ||'---###---'|| " + CursorReader.nullSafeColumn("zpoi.zlatitude") + " ||'---###---'|| "
                    + CursorReader.nullSafeColumn("zpoi.zlongitude")
                    + " ||'---###---'|| " + CursorReader.nullSafeColumn("ZACCOMMODATION.ZCHAINCODE")
                    + " from ZACCOMMODATION  left join zpoi on ifnull(ZACCOMMODATION.zpoiidshare,-1)>0 and zpoi.zidshare=ZACCOMMODATION.zpoiidshare  or ifnull(ZACCOMMODATION.zpoi,-1)>0 and zpoi.zidmtrip=ZACCOMMODATION.zpoi  where ZACCOMMODATION.zidmtrip=ZDESTINATIONS.ZIDMTRIPACCOMMODATION ) end ) as ZACCOMMODATION_ZUTCOFFSET",
                    VoyageQueries.bookingSqlColumn(),
                    AncillaryInfo.buildGroupAncillaryIdSubquery("create_new_voyage") + " as HAS_CREATE_TRAVEL",
                    "  ZVOYAGE.zgroupid  as ZVOYAGE_ZGROUPID ",
                    " CASE WHEN ZDESTINATIONS.ZCRUISEID > 0 AND ifnull(ZDESTINATIONS.Ztransport_type, '') =='cruise_type' THEN (  SELECT  max(DEST.zlatitude) || ',' || max(DEST.zlongitude) || '|' || min(DEST.zlatitude) || ',' || min(DEST.zlongitude)  from zdestinations DEST  WHERE  DEST.zvoyageid = zvoyage.zidmtrip  AND DEST.zshowindestination=1  AND (  DEST.ZCRUISEID =ZDESTINATIONS.ZCRUISEID  AND ifnull(DEST.Ztransport_type, '') !='cruise_type' )  AND (  DEST.zlatitude between -90 and 90 ) AND ( DEST.zlongitude between -180 and 180 )  )  ELSE    CASE WHEN ifnull(zvoyage.ztraveltype, '') =='organized_trip'  or ifnull(zvoyage.ztraveltype, '') =='organized_trip_2' THEN (  SELECT   max(DEST.zlatitude) || ',' || max(DEST.zlongitude) || '|' || min(DEST.zlatitude) || ',' || min(DEST.zlongitude)  from zdestinations DEST  WHERE  DEST.zvoyageid = zvoyage.zidmtrip  AND DEST.zshowindestination=1  AND (  DEST.zlatitude between -90 and 90 ) AND ( DEST.zlongitude between -180 and 180)  ) else null END  END  as ZDS_ZTRIPGEOPOINT",
                    "zdestinations.ZCRUISEID as ZDS_CRUISEID", "zdestinations.ZENDTIME as ZDS_ENDTIME",
                    "zdestinations.ZSTARTTIME as ZDS_STARTTIME", "zdestinations.ZSKPKG as ZDS_ZSKPKG",
                    " (select DEST.z_pk from zdestinations DEST  where  DEST.zvoyageid=zvoyage.zidmtrip  and (DEST .ZCRUISEID>0 or ifnull(DEST .Ztransport_type,'')=='cruise_type' ) limit 1 )>0  as ZVOYAGE_HAS_CRUISE",
                    " ZVOYAGE.ZUSERSHIPSTOPEXPIRATION as ZVOYAGE_ZEXPIRATION",
                    " ZVOYAGE.ZUSERSHIPSTOPLAT as ZVOYAGE_ZSHIPLAT", " ZVOYAGE.ZUSERSHIPSTOPLON as ZVOYAGE_ZSHIPLON",
                    " case when ZDESTINATIONS .ZCRUISEID>0 and ifnull(ZDESTINATIONS .Ztransport_type,'')!='cruise_type' then (select  DEST.zstartdate  from ZDESTINATIONS DEST where DEST.zvoyageid=zdestinations.zvoyageid and DEST .ZCRUISEID=ZDESTINATIONS .ZCRUISEID and DEST .Ztransport_type=='cruise_type'  limit 1 )  else -1 end as ZDS_CRUISE_START_DATE",
                    " ( (( zvoyage.zenddate -zvoyage.zstartdate )/(60*60*24*1000) )+1) as max_day",
                    " ( select group_concat(DEST_CONT_zguidesku  || '---###---' || DEST_CONT_zguidename  || '---###---' || DEST_CONT_zguideid  || '---###---' || ifnull(DEST_CONT_ZDEPARTURE_IATA,-1)  || '---###---' || ifnull(DEST_CONT_ZDOWNLOADSTATUS,10) ,'_#_')  from (  select DEST_CONT.zidmtrip as DEST_CONT_zguideid  , DEST_CONT.zguidesku as DEST_CONT_zguidesku  , DEST_CONT.zguidename as DEST_CONT_zguidename  , DEST_CONT.ZDEPARTURE_IATA as DEST_CONT_ZDEPARTURE_IATA , DEST_CONT.ZDOWNLOADSTATUS as DEST_CONT_ZDOWNLOADSTATUS  from ZDESTINATIONS DEST_CONT  where DEST_CONT.zvoyageid=zvoyage.zidmtrip  and DEST_CONT.ZSHOWINDESTINATION=1  and DEST_CONT.ZISACCOMMODATION!=1  AND (ZDESTINATIONS.zstartdate is null  and DEST_CONT.zstartdate is null  or DEST_CONT.zstartdate=ZDESTINATIONS.zstartdate or DEST_CONT.zenddate=ZDESTINATIONS.zstartdate   and (   ifnull(ZVOYAGE.ZTRAVELTYPE, '') == 'organized_trip'  OR    ifnull(ZVOYAGE.ZTRAVELTYPE, '') == 'organized_trip_2'  )   or ((ZVOYAGE.ZTRAVELTYPE = 'null' or ifnull(ZVOYAGE.ZTRAVELTYPE,'')=='')  and ZDESTINATIONS.zstartdate is null and ZDESTINATIONS.ZIDMTRIP=DEST_CONT.ZIDMTRIP ) )  order by DEST_CONT.zstartdate asc , DEST_CONT.zenddate asc  )  ) as ZDS_GUIDE_LIST",
                    " ( select group_concat(DEST_CONT_zguidesku  || '---###---' || DEST_CONT_zguidename  || '---###---' || ifnull(DEST_CONT_zguideid,-1)  || '---###---' || ifnull(DEST_CONT_ZDEPARTURE_IATA,-1)  || '---###---' || ifnull(DEST_CONT_ZDOWNLOADSTATUS,10) ,'_#_')  from (  select DEST_CONT.zidmtrip as DEST_CONT_zguideid , DEST_CONT.zguidesku as DEST_CONT_zguidesku  , case when DEST_CONT.ZGUIDEID>0 then DEST_CONT.zguidename else DEST_CONT.zname end as DEST_CONT_zguidename  , DEST_CONT.ZDEPARTURE_IATA as DEST_CONT_ZDEPARTURE_IATA  , DEST_CONT.ZDOWNLOADSTATUS as DEST_CONT_ZDOWNLOADSTATUS  from ZDESTINATIONS DEST_CONT  where DEST_CONT.zvoyageid=zvoyage.zidmtrip  and DEST_CONT.ZSHOWINDESTINATION=1  and DEST_CONT.ZISACCOMMODATION!=1  AND (  ZDESTINATIONS.zstartdate is null  and DEST_CONT.zstartdate is null  or DEST_CONT.zstartdate=ZDESTINATIONS.zstartdate  or DEST_CONT.zenddate=ZDESTINATIONS.zstartdate   and (   ifnull(ZVOYAGE.ZTRAVELTYPE, '') == 'organized_trip'  OR    ifnull(ZVOYAGE.ZTRAVELTYPE, '') == 'organized_trip_2'  )   or ((ZVOYAGE.ZTRAVELTYPE = 'null'  or ifnull(ZVOYAGE.ZTRAVELTYPE,'')=='')  and ZDESTINATIONS.zstartdate is null and ZDESTINATIONS.ZIDMTRIP=DEST_CONT.ZIDMTRIP ) )  order by DEST_CONT.zstartdate asc , DEST_CONT.zenddate asc  )  ) as ZDS_GUIDE_MAP_LIST",
                    " (select group_concat(DEST_CONT_zguidesku ,'_#_')  from  (select distinct  DEST_CONT.zguidesku as DEST_CONT_zguidesku  from ZDESTINATIONS DEST_CONT  where  DEST_CONT.zvoyageid=zvoyage.zidmtrip  and DEST_CONT.ZSHOWINDESTINATION=1  and DEST_CONT.ZISACCOMMODATION!=1  AND ( ZDESTINATIONS.zstartdate is null and DEST_CONT.zstartdate is null or DEST_CONT.zstartdate=ZDESTINATIONS.zstartdate  or DEST_CONT.zenddate=ZDESTINATIONS.zstartdate   and (   ifnull(ZVOYAGE.ZTRAVELTYPE, '') == 'organized_trip'  OR    ifnull(ZVOYAGE.ZTRAVELTYPE, '') == 'organized_trip_2'  )   or ((ZVOYAGE.ZTRAVELTYPE = 'null' or ifnull(ZVOYAGE.ZTRAVELTYPE,'')=='') and ZDESTINATIONS.zstartdate is null and ZDESTINATIONS.ZIDMTRIP=DEST_CONT.ZIDMTRIP ) ) ))  as ZDS_GUIDE_SKU_LIST",
                    "zvoyage.ZTRAVELTYPE as ZVOYAGE_ZTRAVELTYPE",
                    "ZDESTINATIONS.ZIDENTIFIER as ZDESTINATIONS_ZIDENTIFIER",
                    "ZDESTINATIONS.ZDOWNLOADSTATUS as ZDS_ZDOWNLOADSTATUS",
                    "(  select max(zenddate) from ZDESTINATIONS DEST  where  ZDESTINATIONS.zidmtrip=dest.zidmtrip  and ((DEST.ZPOI_ID <1 or DEST.ZPOI_ID is null)  and (DEST.ZUSER_POI is null or DEST.ZUSER_POI <1)) )  AS REAL_END_DATE",
                    " zvoyage.ZSHOULDUPDATE as ZVOYAGE_ZSHOULDUPDATE",
                    " (select DEST.z_pk from zdestinations DEST  where DEST.zvoyageid=zvoyage.zidmtrip  and ifnull(DEST.zguidesku,'')!=''  and DEST.zguidesku not like 'ghost_city' limit 1 )  as ZVOYAGE_ZHAS_AT_LEASE_ONE_GUIDE",
                    " (select zdestinations.zidmtrip as idmtrip       from zdestinations where ZHASVC=1  and ZISACCOMMODATION!=1 and zdestinations.zvoyageid=zvoyage.zidmtrip  union select ZACCOMMODATION.zidmtrip as idmtrip   from ZACCOMMODATION where ZHASVC=1  and ZACCOMMODATION.zvoyageid=zvoyage.zidmtrip limit 1 )  as ZVOYAGE_ZHAS_AT_LEASE_ONE_VC",
                    " (select DEST.z_pk from zdestinations DEST  where DEST.zvoyageid=zvoyage.zidmtrip  and ifnull(DEST.zguidesku,'')!=''  limit 1 )  as ZVOYAGE_ZHAS_AT_LEASE_ONE_GUIDE_2",
                    "  ( " + buildGroupInfoSql(accountId) + " ) as  ZVOYAGE_ZGROUPINFO_DATA",
                    AncillaryInfo.buildGroupAncillaryIdSubquery("download_data") + " as download_data",
                    AncillaryInfo.buildGroupAncillaryIdSubquery("safety_scores") + " as safety_scores",
                    AncillaryInfo.buildGroupAncillaryIdSubquery("itinerary_map") + " as itinerary_map",
                    AncillaryInfo.buildGroupAncillaryIdSubquery("share_voyage") + " as share_voyage",
                    AncillaryInfo.buildGroupAncillaryIdSubquery("special_users_access_chat") + " as special_users_access_chat"})
                    + " from ZVOYAGE  LEFT JOIN ZDESTINATIONS ON ZDESTINATIONS.zvoyageid=zvoyage.zidmtrip  AND ZDESTINATIONS.ZSHOWINDESTINATION=1  LEFT JOIN ztrip ON ztrip.zidshare=zdestinations.ZMAINTRIP  LEFT JOIN ZVISIT ZFIRSTVISIT ON ztrip.z_pk=ZFIRSTVISIT.ztrip  AND ZFIRSTVISIT.zdaynumber=ZDESTINATIONS.ZDAY  and ZDESTINATIONS.ZDAYINTRIP=1  AND ifnull(ZFIRSTVISIT.zorderinperiod,-1)=0   AND ZFIRSTVISIT.zperiodtype="
                    + PeriodType.DAY.idMtrip + " LEFT JOIN zguide ON zguide.zguidetype='app' "
                    + SqlFilters.destinationTranslationJoins(language)
                    + SqlFilters.destinationPoiTranslationJoins(language)
                    + " where  zvoyage.zidmtrip>0  AND zvoyage.zismain=1  ORDER BY  ZDESTINATIONS.z_pk desc , ZFIRSTVISIT.zorderinperiod desc )  group by  CASE WHEN ZVOYAGE_ZTRAVELTYPE=='default_new' THEN ZDS_ZIDM else CASE WHEN ZDS_ZDAYDESTINATION >0 AND ZDS_ZMAINTRIP>0 AND ifnull( ZDS_TRANSPORT_TYPE,'')==''  AND ifnull(   ZDS_ZACTIVITYID, -1) == -1   AND ifnull(   ZDS_ZSERVICEID, -1) == -1   THEN ZDS_ZDAYDESTINATION else _id end end , CASE WHEN ZDS_ZDAYDESTINATION >0 AND ZDS_ZMAINTRIP>0  AND ifnull( ZDS_TRANSPORT_TYPE,'')=='' THEN ZDS_TRANSPORT_TYPE else _id end  ORDER BY  CASE WHEN ZVOYAGE_ZTRAVELTYPE=='default_new' THEN _id  end asc , CASE  WHEN ZDS_ZMAINTRIP>0  AND ( ZDS_ZDAYDESTINATION ==1 or ZDS_ZDAYDESTINATION ==0 )  AND ( ifnull( ZDS_TRANSPORT_TYPE,'')!=''  or  ifnull(ZDS_ZACTIVITYID,-1)>0  or  ifnull(ZDS_ZSERVICEID,-1)>0  and ZDS_ZDAYDESTINATION != 1  )  THEN 0  else 1  end asc , CASE  WHEN ZDS_ZMAINTRIP>0 AND ZDS_ZDAYDESTINATION ==max_day AND ( ifnull( ZDS_TRANSPORT_TYPE,'')!=''  or  ifnull(ZDS_ZACTIVITYID,-1)>0   or  ifnull(ZDS_ZSERVICEID,-1)>0  )  THEN 0  else 1  end desc , CASE WHEN ZDS_ZMAINTRIP>0 THEN ZDS_ZDAYDESTINATION end  asc , CASE  WHEN ZDS_ZMAINTRIP>0   and ( ZVOYAGE_ZTRAVELTYPE=='organized_trip_2' or  ZVOYAGE_ZTRAVELTYPE=='organized_trip' ) AND ZDS_ZDAYDESTINATION !=max_day  AND ZDS_ZDAYDESTINATION !=1  AND ( ifnull( ZDS_TRANSPORT_TYPE,'')!=''  or  ifnull(ZDS_ZACTIVITYID,-1)>0 or  ifnull(ZDS_ZSERVICEID,-1)>0  )  AND ifnull( ZDS_TRANSPORT_TYPE,'')!='cruise_type'  THEN zdestinations_zstartdate  else 0  end asc ,  CASE  WHEN ZDS_ZMAINTRIP>0 AND ( ifnull(ZDS_ZACTIVITYID,-1)>0    or  ifnull(ZDS_ZSERVICEID,-1)>0 )   THEN  _id end asc ,  CASE  WHEN ZDS_ZMAINTRIP>0 AND ifnull( ZDS_TRANSPORT_TYPE,'') =='' THEN  _id end desc  , CASE  WHEN ZDS_ZMAINTRIP<1 THEN  _id end asc ",
                    (String[]) null);
        } catch (Throwable e) {
            // Throwable is caught here, not just Exception, so errors such as running out of
            // memory while building this long string also end in a logged null.
            ErrorLogger.log(e, false);
            return null;
        }
    }

    /**
     * Builds a correlated scalar subquery that refers to the enclosing query's zvoyage row, so it
     * only works inside a select over ZVOYAGE, as in queryDestinationsGrouped. It packs group
     * name, group id, picture URL and a contact flag with '---###---'. The flag is 1 when
     * ZGROUPCONTACTS contains any listed channel word, 0 when it contains none, and '' when the
     * column is null, because LIKE on null yields null. The group of the main voyage wins over
     * other candidates, then the highest zuser.
     */
    public static String buildGroupInfoSql(int accountId) {
        return " select  coalesce(ZGROUPINFO.ZNAME,'')   || '---###---'  || coalesce(ZGROUPINFO.ZGROUPID,'') "
                + " || '---###---'  || coalesce(ZGROUPINFO.zpictureurl,'') "
                + " || '---###---'  || coalesce( ZGROUPINFO.ZGROUPCONTACTS like '%email%'  or ZGROUPINFO.ZGROUPCONTACTS like '%website%'  or ZGROUPINFO.ZGROUPCONTACTS like '%whatsapp%'  or ZGROUPINFO.ZGROUPCONTACTS like '%zendesk_chat%'  or ZGROUPINFO.ZGROUPCONTACTS like '%zendesk_chat_account%'  or ZGROUPINFO.ZGROUPCONTACTS like '%smooch%'  or ZGROUPINFO.ZGROUPCONTACTS like '%sms%'  or ZGROUPINFO.ZGROUPCONTACTS like '%phone%' ,'') "
                + " from zgroupinfo   where  (zgroupinfo.zgroupid>0 and zgroupinfo.zgroupid=zvoyage.ZGROUPID) or zgroupinfo.zuser=".concat(String.valueOf(accountId))
                + " order by case when ifnull(zgroupinfo.zgroupid ,-1)>0 and zgroupinfo.zgroupid =  (select zvoyage.zgroupid from zvoyage where zvoyage.zismain=1 limit 1)  then 1 else 2 end asc , ifnull(zgroupinfo.zuser,-1) desc    limit 1 ";
    }

    /**
     * Returns the 1-based trip day whose span, from tripDates[i] to its day ceiling, contains
     * date; the first matching span wins. With days starting D1, D2 and D3, a time inside D2 gives
     * 2.
     */
    public static int getDayNumber(Date date, Date[] tripDates) {
        if (tripDates != null) {
            for (int i = 0; i < tripDates.length; i++) {
                Date startDate = tripDates[i];
                // dayCeiling bounds each span to the calendar day of its start, so a time between
                // two non-consecutive entries matches none.
                Date endDate = DateUtils.dayCeiling(startDate);
                if (DateUtils.isInRange(startDate, endDate, date)) {
                    return i + 1;
                }
            }
        }
        // An unmatched date falls back as follows: no dates or an empty array give 1, a date
        // before the first day gives 0, and anything later gives length+1, so a time after D3 in
        // the example gives 4.
        return (tripDates == null || tripDates.length <= 0) ? 1 : date.before(tripDates[0]) ? 0 : tripDates.length + 1;
    }

    /**
     * Counts cruise days from the ZDS_CRUISE_START_DATE column, so the cursor must come from a
     * query that selects it, such as queryDestinations or queryDestinationsGrouped. The stored
     * start is shifted with the read direction, and both instants are cut to the start of their
     * day before subtracting. The result is ceil(days)+1, so the start day itself gives 1 and the
     * next day 2.
     */
    public static int getCruiseDayNumber(Cursor cursor, long time) {
        long cruiseStartDate = DateUtils.shiftByOffset(Database.getLong(cursor, "ZDS_CRUISE_START_DATE"), true);
        long diff;
        // Example: a difference of 86,400,000 ms is 1.0 day and returns 2, while any fraction
        // rounds up, so 90,000,000 ms (25 hours) gives about 1.04 days and returns 3.
        diff = DateUtils.startOfDayMillisInZone(time, null) - DateUtils.startOfDayMillisInZone(cruiseStartDate, null);
        double seconds = diff / 1000.0;
        double minutes = seconds / 60;
        double hours = minutes / 60;
        double days = hours / 24;
        return (int) Math.ceil(days) + 1;
    }

    /**
     * Returns the ZSTARTTIME text of the main voyage's non-cruise destination that starts between
     * now and the end of the getUpcomingWindowHours window and lies closest to now. It returns
     * null when no row qualifies, the text is blank or the query fails. Rows are grouped as in
     * queryDestinationsGrouped, so merged day rows count once.
     */
    public static String findUpcomingStartTime(Database db) {
        String s;
        Cursor cursor = null;
        try {
            try {
                // zstartdate is stored in milliseconds while strftime('%s') gives seconds, hence
                // the /1000 in every comparison. NOW_TIME is a select alias that SQLite lets the
                // WHERE and ORDER BY reuse.
                String sql = " select zdestinations.z_pk as _id  , zdestinations.ZSTARTTIME as ZDS_STARTTIME, ZDESTINATIONS.zstartdate as zdestinations_zstartdate "
                        + " , abs(strftime('%s',datetime('now' ))) as NOW_TIME  , zvoyage.ZTRAVELTYPE as ZVOYAGE_ZTRAVELTYPE , ZDESTINATIONS.zidmtrip as ZDS_ZIDM , ZDESTINATIONS.ZDAY as ZDS_ZDAY , ZDESTINATIONS.ZMAINTRIP as ZDS_ZMAINTRIP , ZDESTINATIONS.ZTRANSPORT_TYPE as ZDS_TRANSPORT_TYPE , ZDESTINATIONS.ZDAYDESTINATION as ZDS_ZDAYDESTINATION , ZDESTINATIONS.ZACTIVITYID as ZDS_ZACTIVITYID , ZDESTINATIONS.ZSERVICEID as ZDS_ZSERVICEID "
                        + "from zvoyage  left join zdestinations on zdestinations.zvoyageid=zvoyage.zidmtrip  where  zvoyage.zismain=1  AND zdestinations.zstartdate/1000>=NOW_TIME  AND zdestinations.zstartdate/1000<=abs(strftime('%s',datetime('now' ,'+"
                        + getUpcomingWindowHours()
                        + " hours')))  AND ifnull( ZDESTINATIONS.ZTRANSPORT_TYPE,'')!='cruise_type'  group by  CASE WHEN ZVOYAGE_ZTRAVELTYPE=='default_new' THEN ZDS_ZIDM else CASE WHEN ZDS_ZDAYDESTINATION >0 AND ZDS_ZMAINTRIP>0 AND ifnull( ZDS_TRANSPORT_TYPE,'')==''  AND ifnull(   ZDS_ZACTIVITYID, -1) == -1   AND ifnull(   ZDS_ZSERVICEID, -1) == -1   THEN ZDS_ZDAYDESTINATION else _id end end , "
                        + "CASE WHEN ZDS_ZDAYDESTINATION >0 AND ZDS_ZMAINTRIP>0  AND ifnull( ZDS_TRANSPORT_TYPE,'')=='' THEN ZDS_TRANSPORT_TYPE else _id end   order by  abs(NOW_TIME- strftime('%s', datetime(zdestinations.zstartdate/1000,'unixepoch') )) asc  limit 1 ";
                cursor = db.rawQuery(sql, (String[]) null);
                // An empty result leaves moveToFirst false and s null, and a blank start time is
                // likewise turned into null.
                if (cursor != null && cursor.moveToFirst()) {
                    s = cursor.getString(cursor.getColumnIndex("ZDS_STARTTIME"));
                    if (StringUtils.isBlank(s)) {
                        s = null;
                    }
                } else {
                    s = null;
                }
            } catch (Exception e) {
                ErrorLogger.log(e, false);
                s = null;
            }
            return s;

        } finally {
            // The cursor is closed here after the return value is chosen, on both the found and
            // the failed path; this also runs when rawQuery threw and cursor is still null.
            CursorUtils.close(cursor);
        }
    }

    /**
     * Gives the look-ahead width in whole hours for findUpcomingStartTime and
     * getNearestDestinationTime: the hours from now to the end of today, made positive. When that
     * is below 1, in the last hour of the day, the window becomes 24 hours, so it is always at
     * least one hour wide.
     */
    private static long getUpcomingWindowHours() {
        long diff = Math.abs(DateUtils.hoursBetween(System.currentTimeMillis(), DateUtils.endOfDayMillisInZone(System.currentTimeMillis(), null)));
        if (diff < 1L) {
            return 24L;
        }
        return diff;
    }

    /**
     * Returns the stored zstartdate in milliseconds of the same destination findUpcomingStartTime
     * picks. A missing row, a value below 1 or an exception all fall back to getCurrentDayMillis.
     */
    public static long getNearestDestinationTime(final Database database) {
        try {
            String query = " select  zdestinations.z_pk as _id  , zdestinations.ZSTARTTIME as ZDS_STARTTIME, ZDESTINATIONS.zstartdate as zdestinations_zstartdate "
                    + " , abs(strftime('%s',datetime('now' ))) as NOW_TIME  , zvoyage.ZTRAVELTYPE as ZVOYAGE_ZTRAVELTYPE , ZDESTINATIONS.zidmtrip as ZDS_ZIDM , ZDESTINATIONS.ZDAY as ZDS_ZDAY , ZDESTINATIONS.ZMAINTRIP as ZDS_ZMAINTRIP , ZDESTINATIONS.ZTRANSPORT_TYPE as ZDS_TRANSPORT_TYPE , ZDESTINATIONS.ZDAYDESTINATION as ZDS_ZDAYDESTINATION , ZDESTINATIONS.ZACTIVITYID as ZDS_ZACTIVITYID , ZDESTINATIONS.ZSERVICEID as ZDS_ZSERVICEID "
                    + "from zvoyage  left join zdestinations on zdestinations.zvoyageid=zvoyage.zidmtrip  where  zvoyage.zismain=1 and zdestinations.zstartdate/1000>=NOW_TIME and zdestinations.zstartdate/1000<=abs(strftime('%s',datetime('now' ,'+"
                    + getUpcomingWindowHours()
                    + " hours'))) AND ifnull( ZDESTINATIONS.ZTRANSPORT_TYPE,'')!='cruise_type'  group by  CASE WHEN ZVOYAGE_ZTRAVELTYPE=='default_new' THEN ZDS_ZIDM else CASE WHEN ZDS_ZDAYDESTINATION >0 AND ZDS_ZMAINTRIP>0 AND ifnull( ZDS_TRANSPORT_TYPE,'')==''  AND ifnull(   ZDS_ZACTIVITYID, -1) == -1   AND ifnull(   ZDS_ZSERVICEID, -1) == -1   THEN ZDS_ZDAYDESTINATION else _id end end , "
                    + "CASE WHEN ZDS_ZDAYDESTINATION >0 AND ZDS_ZMAINTRIP>0  AND ifnull( ZDS_TRANSPORT_TYPE,'')=='' THEN ZDS_TRANSPORT_TYPE else _id end  order by  abs(NOW_TIME- strftime('%s', datetime(zdestinations.zstartdate/1000,'unixepoch') )) asc  limit 1 ";
            Cursor cursor = database.rawQuery(query, (String[]) null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        long value = cursor.getLong(cursor.getColumnIndex("zdestinations_zstartdate"));
                        // A start time of 0 or less is treated as unset and replaced by the
                        // end-of-day fallback.
                        return value < 1L ? getCurrentDayMillis() : value;
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
        return getCurrentDayMillis();
    }

    /**
     * Returns the instant DateUtils.endOfDayMillisInZone gives for now, that is the end of the
     * current day rather than its start. The Calendar round trip leaves that value unchanged.
     */
    private static long getCurrentDayMillis() {
        Calendar current = Calendar.getInstance();
        current.setTimeInMillis(DateUtils.endOfDayMillisInZone(current.getTimeInMillis(), null));
        return current.getTimeInMillis();
    }

    /**
     * Returns a CurrentTrip that covers every guide flagged zisselected, in the same entry layout
     * as ZDS_GUIDE_LIST with -1 in the IATA slot. group_concat is an aggregate, so the cursor
     * always has one row; with no selected guide, info is null and showOnStart false. Null comes
     * back only when the cursor is null or the query throws. When several guides are selected,
     * only the status at the end of the last entry decides showOnStart.
     */
    public static CurrentTrip loadSelectedGuide(Database db) {
        AppSettings.get();
        try {
            String query = " select group_concat( zguide. zsku  ||'---###---' || zguide.zname  ||'---###---' || zguide.zidmtrip  ||'---###---' || '-1' " +
                    " ||'---###---' || zguide.ZDOWNLOADSTATUS" +
                    " ,'_#_') from zguide ".
                    concat(" where ").
                    concat(" zguide.zisselected=1 ");
            Cursor cursor = db.rawQuery(query, (String[]) null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        CurrentTrip currentTrip = new CurrentTrip();
                        currentTrip.active = true;
                        currentTrip.info = cursor.getString(0);
                        // Downloadable unless the selected guide's row is stored as missing (status 10).
                        currentTrip.showOnStart = currentTrip.info != null && !currentTrip.info.endsWith("---###---10");
                        return currentTrip;
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
        return null;
    }

    /**
     * Returns destination and voyage zidmtrip pairs for rows with a real transport type, ordered
     * by primary key. A positive voyageId limits rows to that voyage; otherwise any voyage with a
     * positive id qualifies, not only the main one. Rows whose type is null, empty or a single
     * space are left out. Null comes back after any error.
     */
    public static Cursor queryTransportDestinations(int voyageId, Database database) {
        try {
            StringBuilder voyageCondition = new StringBuilder("zvoyage.zidmtrip>0");
            voyageCondition.append(voyageId > 0 ? " AND zvoyage.zidmtrip=".concat(String.valueOf(voyageId)) : " ");
            voyageCondition.
                    append(" AND ifnull(ZDESTINATIONS.ZTRANSPORT_TYPE,'')!='' " +
                            "AND ZDESTINATIONS.ZTRANSPORT_TYPE not like ' '"
                    );
            String orderBy = "ZDESTINATIONS.z_pk asc";
            // The LEFT JOIN text is passed to this Database.query overload as a separate argument,
            // next to the table name, so the condition can use zvoyage columns.
            return database.query(
                    "ZDESTINATIONS",
                    " LEFT JOIN ZVOYAGE ON ZDESTINATIONS.zvoyageid=zvoyage.zidmtrip",
                    new String[]{"ZDESTINATIONS.zidmtrip", "zvoyage.zidmtrip"},
                    voyageCondition.toString(), null, orderBy);
        } catch (Throwable e) {
            ErrorLogger.log(e, false);
            return null;
        }
    }

    /**
     * Returns the zvisits text of the destination row with this zidmtrip in voyage mdtripRef, or
     * null. Text of two characters or fewer counts as empty, so '[]' or '{}' yield null. Only the
     * first matching row is read.
     */
    public static String queryVisitsValue(Database db, int visitId, int mdtripRef) {
        try {
            String query = "SELECT ZDESTINATIONS.zvisits FROM ZDESTINATIONS WHERE ZDESTINATIONS.zidmtrip=" + visitId
                    + " AND ZDESTINATIONS.ZVOYAGEID=" + mdtripRef;
            Cursor cursor = db.rawQuery(query, (String[]) null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        String visits = cursor.getString(0);
                        if (visits != null && visits.length() > 2) {
                            return visits;
                        }
                        return null;
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Throwable throwable) {
            ErrorLogger.log(throwable, false);
        }
        return null;
    }

    /**
     * Returns one row per visit of the main voyage's main trip that has both a start time and a
     * reminder. Each visit is left-joined to that voyage's destinations on the same day number, so
     * it repeats once per destination on its day, or appears once with null destination columns.
     * The columns are not aliased and zidmtrip and z_pk each occur twice, so callers must read by
     * index. Null comes back on error.
     */
    public static Cursor queryVisitReminders(Database db) {
        try {
            String poiName = PoiSqlColumns.poiNameColumn();
            String language = AppPreferences.getLanguageCode(db.context);
            return db.query(
                    " select "

                    .concat(" ztrip.zstartdate, zvisit.zdaynumber, zvisit.zstart_time, ").
                    concat(poiName).concat(", zvisit.z_pk, " +
                            "zvisit.ZREMINDER, zvoyage.zidmtrip " +
                            ", zvoyage.ztraveltype , zdestinations.zguidesku , zdestinations.z_pk , zdestinations.zidmtrip , zdestinations.zmaintrip ").
                    concat("from zvoyage ").concat(" left join zguide on zguide.zguidetype='app' ").
                    concat(" left join ztrip on zvoyage.zmaintrip=ztrip.zidshare ").
                    concat(" left join zvisit on zvisit.ztrip=ztrip.z_pk ").
                    concat(" left join zpoi on zpoi.zidshare=zvisit.zpoiidshare ").
                    concat(SqlFilters.joinPoiTranslation("ZPOI.ZIDMTRIP", language)).
                    concat(" left join zdestinations on zdestinations.zvoyageid=zvoyage .zidmtrip ").
                    concat(" and zvisit.zdaynumber=zdestinations.zday ").concat(" where ").
                    concat(" zvoyage.zismain=1 ").concat("  and ifnull(zvisit.zstart_time,'')!='' ").concat("  and ifnull(zvisit.ZREMINDER,'')!='' "), (String[]) null);
        } catch (Throwable th) {
            ErrorLogger.log(th, false);
        }
        return null;
    }

    /**
     * Returns visit pk and voyage id for visits with a start time and a reminder. A positive
     * voyageId limits them to that voyage; otherwise every voyage is covered, main or not, unlike
     * queryVisitReminders.
     */
    public static Cursor queryVisitReminderIds(int voyageId, Database db) {
        try {
            StringBuilder query = new StringBuilder();
            query.append(" select ").append("zvisit.z_pk, zvoyage.zidmtrip").append(" from zvoyage ").append(" left join zguide on zguide.zguidetype='app' ").append(" left join ztrip on zvoyage.zmaintrip=ztrip.zidshare ").append(" left join zvisit on zvisit.ztrip=ztrip.z_pk ");
            query.append(" where ").append(voyageId > 0 ? " zvoyage.zidmtrip= " + voyageId + " and " : "").append("   ifnull(zvisit.zstart_time,'')!=''  and ifnull(zvisit.ZREMINDER,'')!='' ");
            return db.rawQuery(query.toString(), (String[]) null);
        } catch (Throwable th) {
            ErrorLogger.log(th, false);
        }
        return null;
    }

    /**
     * Works like queryVisitsValue but matches by destination id within the main voyage only. Text
     * of two characters or fewer again counts as absent, and only the first row is read.
     */
    public static String queryDestinationVisits(int destinationId, Database db) {
        try {
            String sql = "SELECT ZDESTINATIONS.zvisits FROM zvoyage ".concat(" left join ZDESTINATIONS on zvoyage.zidmtrip=zdestinations.zvoyageid ").concat(" WHERE ").concat("zvoyage.zismain=1 ").
                    concat(" and ZDESTINATIONS.zidmtrip=").concat(String.valueOf(destinationId));
            Cursor cursor = db.rawQuery(sql, (String[]) null);
            String visits;
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        visits = cursor.getString(0);
                        if (visits != null) {
                            if (visits.length() > 2) {
                                return visits;
                            }
                        }
                        return null;
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Throwable th) {
            ErrorLogger.log(th, false);
        }
        return null;
    }

    /**
     * Always returns a Trip with shareId set; its other fields are filled only when a
     * ZDESTINATIONS row with that zidmtrip exists. Accommodation rows reuse their destination's
     * zidmtrip (see insertAccommodations), so the order clause ranks ZISACCOMMODATION=1 rows last
     * and the destination's own row is read first.
     */
    public static Trip loadTripInfo(int shareId, Database db) {
        new Tracer();
        Trip trip = new Trip();
        trip.shareId = shareId;
        try {
            String where = "ZIDMTRIP=".concat(String.valueOf(shareId));
            Cursor cursor = db.query(
                    "ZDESTINATIONS",
                    new String[]{"ZDESTINATIONS.z_pk as Z_PK",
                            "ZDESTINATIONS.ZGUIDENAME as ZNAME",
                            "(ZDESTINATIONS.zstartdate) as ZSTARTDATE",
                            "(ZDESTINATIONS.zenddate) as ZENDDATE",
                            "ZDESTINATIONS.zidmtrip as ZIDSHARE",
                            "ZDESTINATIONS.ZIDLOCAL as ZIDLOCAL",
                            "ZNBDAYS",
                            "ZNBHOURS",
                            "ZNBMINUTES",
                            "ZDESTINATIONS.ZCREATEDAT as ZCREATEDAT",
                            "ZDESTINATIONS.ZUPDATEDAT as ZUPDATEDAT",
                            "ZDESTINATIONS.zguideid as ZGUIDE"
                    },
                    where, null, " case when ZISACCOMMODATION==1 then 0 else 1 end desc ");
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        trip.setEndDate(Database.getLong(cursor, "ZENDDATE"));
                        trip.setStartDate(Database.getLong(cursor, "ZSTARTDATE"));
                        trip.name = Database.getString(cursor, "ZNAME");
                        trip.isActive = true;
                        trip.localId = Database.getString(cursor, "ZIDLOCAL");
                        trip.pk = -1;
                        trip.currentDay = 1;
                        trip.currentPeriod = 1;
                        trip.duration = DateUtils.durationMillis(Database.getInt(cursor, "ZNBDAYS"), Database.getInt(cursor, "ZNBHOURS"), Database.getInt(cursor, "ZNBMINUTES"));
                        trip.shareId = Database.getInt(cursor, "ZIDSHARE");
                        // Created and updated times go through shiftByOffset with true, the
                        // direction this file uses when reading stored times; the insert paths use
                        // false.
                        trip.createdAt = DateUtils.shiftByOffset(Database.getLong(cursor, "ZCREATEDAT"), true);
                        trip.updatedAt = DateUtils.shiftByOffset(Database.getLong(cursor, "ZUPDATEDAT"), true);
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Throwable th) {
            ErrorLogger.log(th, false);
        }
        return trip;
    }

    /**
     * Adds a day row for each visit day of the voyage's main trip that has no destination yet, and
     * does nothing unless daysAsDestinations is set and tripDates is given. The subquery lists
     * days already covered. On 'default_new' any destination on the day counts. On other voyages
     * only rows without a transport type count, so a day holding only a flight still gets its own
     * day row.
     */
    public static void insertDayDestinations(int voyageId, Date[] tripDates, boolean daysAsDestinations, int tripId, String selectedTravelType, Database db) {
        if (daysAsDestinations && tripDates != null) {
            Cursor cursor = null;
            try {
                boolean isDefaultNew = "default_new".equalsIgnoreCase(selectedTravelType);
                String s = " select distinct zvisit.zdaynumber  from ztrip  left join  zvisit on zvisit.ztrip=ztrip.z_pk "
                        + "  left join zdestinations on ztrip.zidshare=zdestinations.zmaintrip  where zdestinations.zvoyageid="
                        .concat(String.valueOf(voyageId))
                        .concat(" and zvisit.zdaynumber not in ( select distinct zday from zvoyage  left join zdestinations on zvoyage.zidmtrip=zdestinations.zvoyageid  where zvoyage.zidmtrip=")
                        .concat(String.valueOf(voyageId))
                        .concat(isDefaultNew ? "" : " and ifnull(ztransport_type,'')=='' ").concat("  )");
                cursor = db.rawQuery(s, (String[]) null);
                ContentValues values = new ContentValues();
                // values is cleared for each row, so no key from the previous day carries into the
                // next insert.
                while (cursor != null && cursor.moveToNext()) {
                    int dayNumber = cursor.getInt(0);
                    // Day numbers are 1-based and must index tripDates, so day 0, negative days
                    // and days past the array are skipped.
                    if (dayNumber > 0 && (dayNumber - 1) < tripDates.length) {
                        values.clear();
                        values.put("zvoyageid", voyageId);
                        values.put("ZDAY", dayNumber);
                        values.put("ZDAYINTRIP", 1);
                        // Start and end are the day's start and its dayCeiling, converted with
                        // shiftByOffset(false), the write direction.
                        values.put("zstartdate", DateUtils.shiftByOffset(tripDates[dayNumber - 1].getTime(), false));
                        values.put("zenddate", DateUtils.shiftByOffset(DateUtils.dayCeiling(tripDates[dayNumber - 1]).getTime(), false));
                        values.put("ZMAINTRIP", tripId);
                        // On 'default_new' voyages day rows are stored hidden, so the display
                        // queries, which require ZSHOWINDESTINATION=1, skip them.
                        if (isDefaultNew) values.put("ZSHOWINDESTINATION", 0);
                        else values.put("ZSHOWINDESTINATION", 1);
                        // getZeroBasedDayIndex returns the first span containing this day's start,
                        // which is dayNumber-1 unless an earlier span also covers it. Adding 1
                        // makes it 1-based.
                        values.put("ZDAYDESTINATION",
                                getZeroBasedDayIndex(tripDates[dayNumber - 1], tripDates) + 1);
                        values.put("ZISORIGIN", 0);
                        db.insert("ZDESTINATIONS", values);
                    }
                }
            } catch (Exception e) {
                ErrorLogger.log(e, false);
            } finally {
                CursorUtils.close(cursor);
            }
        }
    }

    /**
     * 0-based counterpart of getDayNumberInRange. It returns 0 both for the first day and for no
     * match, so callers that add 1 place unmatched dates on day 1.
     */
    private static int getZeroBasedDayIndex(Date date, Date[] tripDates) {
        if (tripDates != null) {
            for (int i = 0; i < tripDates.length; i++) {
                Date startDate = tripDates[i];
                Date endDate = DateUtils.dayCeiling(startDate);
                if (DateUtils.isInRange(startDate, endDate, date)) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Lists the distinct (destination id, sku, voyage id) triples of the main voyage whose sku is
     * real and whose download status is set and not 10. Guide-less rows as insertDestinationJson
     * writes them carry status 10 and the 'ghost_city' sku, so they are excluded. Rows with a null
     * status also fail the != test.
     */
    public static Cursor queryDownloadableGuides(Database db) {
        try {
            String s = "select distinct " +
                    " ZDESTINATIONS.zidmtrip as ZDS_ZIDM,ZDESTINATIONS.zguidesku as ZGUIDE_SKU,zvoyage.zidmtrip as ZDESTINATIONS_ZVOYAGEID" +
                    " from ZDESTINATIONS ".
                    concat("LEFT JOIN ZVOYAGE ON ZDESTINATIONS.zvoyageid=zvoyage.zidmtrip" +
                            " where " +
                            " ZDESTINATIONS.ZDOWNLOADSTATUS!=10 AND " +
                            "zvoyage.zidmtrip>0 AND zvoyage.zismain=1 " +
                            "AND ZDESTINATIONS.zguidesku!=-1 " +
                            "and ifnull(ZDESTINATIONS.zguidesku,'')!=''" +
                            " and ifnull(ZDESTINATIONS.zguidesku,'')!='-1'" +
                            " ORDER BY  ZDESTINATIONS.z_pk asc"
                    );
            return db.rawQuery(s, (String[]) null);
        } catch (Throwable th) {
            ErrorLogger.log(th, false);
        }
        return null;
    }

    /**
     * Returns main-voyage rows with download status 10 and a sku that no other voyage still needs,
     * according to the date condition built below; each distinct triple appears once.
     */
    public static Cursor queryOutdatedGuides(Database db) {
        try {
            long endDateOffset = System.currentTimeMillis();
            // Another voyage keeps a sku in use when it lacks an end or start date, or ends no
            // earlier than one day before now. Now is shifted with the write direction so it
            // compares with stored values. Example: a voyage that ended two days ago no longer
            // keeps the sku, while one ending later today does.
            String endDateCondition = " AND (  ifnull(ZVOYAGE.zenddate,-1) < 1  or  ifnull(ZVOYAGE.zstartdate,-1) < 1  or ZVOYAGE.zenddate >= ".concat(String.valueOf((DateUtils.shiftByOffset(endDateOffset, false) - TimeUnit.DAYS.toMillis(1)))).concat(")");
            String s = "select distinct " +
                    " ZDESTINATIONS.zidmtrip as ZDS_ZIDM," +
                    "ZDESTINATIONS.zguidesku as ZGUIDE_SKU,voyage.zidmtrip as ZDESTINATIONS_ZVOYAGEID" +
                    " from ZDESTINATIONS ".
                    concat("LEFT JOIN ZVOYAGE  voyage ON ZDESTINATIONS.zvoyageid=voyage.zidmtrip" +
                            " where " +
                            " ZDESTINATIONS.ZDOWNLOADSTATUS==10 AND " +
                            "voyage.zidmtrip>0 AND voyage.zismain=1 " +
                            "AND ZDESTINATIONS.zguidesku!=-1 and ifnull(ZDESTINATIONS.zguidesku,'')!=''" +
                            " and zdestinations.zguidesku not in " +
                            " (  select distinct zdestinations.zguidesku " +
                            "  from zvoyage " +
                            "  left join zdestinations on zdestinations.zvoyageid=zvoyage.zidmtrip " +
                            "  where  zvoyage.zidmtrip!= voyage.zidmtrip" +
                            endDateCondition +
                            " AND ZDESTINATIONS.zguidesku!=-1 and ifnull(ZDESTINATIONS.zguidesku,'')!=''" +
                            " ) "
                    );
            return db.rawQuery(s, (String[]) null);
        } catch (Throwable th) {
            ErrorLogger.log(th, false);
        }
        return null;
    }

    /**
     * Collects the ZSKPKG package names of destination guideId in the main voyage. Each stored
     * value is split on commas and every piece appended, so a name held by several rows appears
     * more than once. An empty list comes back on no match or on error. try-with-resources closes
     * the cursor, and a null cursor is skipped.
     */
    public static ArrayList<String> querySkpkgList(int guideId, Database db) {
        String skus;
        ArrayList<String> list = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("select distinct  ZDESTINATIONS.ZSKPKG  from ZDESTINATIONS ".concat(" LEFT JOIN ZVOYAGE ON ZDESTINATIONS.zvoyageid=zvoyage.zidmtrip").concat(" where ")
                .concat(" ZDESTINATIONS.zidmtrip=").concat(String.valueOf(guideId)).concat(" AND zvoyage.zidmtrip>0 AND zvoyage.zismain=1 AND ifnull(ZDESTINATIONS.ZSKPKG,'')!='' "
                ), (String[]) null)) {
            while (cursor != null && cursor.moveToNext()) {
                skus = cursor.getString(0);
                list.addAll(Arrays.asList(skus.split(",")));
            }
        } catch (Throwable th) {
            ErrorLogger.log(th, false);
        }
        return list;
    }

    /**
     * When voyage rows exist, removes the group picture files, the group data and the stored
     * destination bounds, then returns true. Otherwise nothing is removed and false is returned.
     */
    public static boolean refreshAndCheckDestinations(Database db) {
        try {
            db.hasRows("zdestinations", (String) null, null);
        } catch (Throwable th) {
            ErrorLogger.log(th, false);
        }
        if (VoyageQueries.hasVoyageRows(db)) {
            GroupInfo.deletePictureFiles(db);
            GroupInfo.clearGroupData(db);
            RegionBounds.deleteDestinations(db);
            return true;
        }
        return false;
    }

    /**
     * On logout: removes the account's travel data (voyages, their destinations and what hangs on
     * them), the destination boxes and the notifications.
     */
    public static void clearUserData(Database db) {
        // All table deletes and the bounds removal share one transaction. setTransactionSuccessful
        // is reached only if none of them threw, and endTransaction runs either way.
        db.beginTransaction();
        try {
            // Each delete has a null where clause, so every row of the table goes, whatever voyage
            // it belongs to.
            for (String table : new String[]{"ZDESTINATIONS", "ZVOYAGE", "ZACCOMMODATION", "ZTRANSPORTOPTION", "ZACTIVEITEM",
                    "ZEXPENSE", "ZPMCRELATION", "ZMODELTRAVELTAG", "ZGROUPANCILLARY"}) {
                db.delete(table, null, null);
            }
            RegionBounds.deleteDestinations(db);
            db.setTransactionSuccessful();
        } catch (Throwable th) {
            ErrorLogger.log(th, false);
        } finally {
            db.endTransaction();
        }
        // Notifications are cleared after endTransaction, outside the transaction, so this also
        // runs when the table deletes failed.
        NotificationQueries.deleteAll(db);
    }

    /**
     * Stores json's 'destinations' object as one row, or as one row per trip day when
     * daysAsDestinations is set and both dates are known. It then adds guide translations,
     * accommodations for 'default_new' and organized voyages, and suggested tags. values is not
     * cleared on entry, so keys the caller left in it go into every row, and keys set for one day
     * row stay for the next. Parse and JSON errors reach the caller, possibly after some rows were
     * inserted.
     */
    public static void insertDestinationJson(int travelId, int tripId, int groupId, Date[] tripDates, Date[] daysDates, JSONObject json, boolean allowSafetyScores, String travelType, boolean daysAsDestinations, ContentValues values,
                                             SimpleDateFormat shortFmt, SimpleDateFormat datedbFmt, SimpleDateFormat datedbFmt2, SimpleDateFormat apiFmt, FileStorage fileStorage, Database db, SyncControl control) throws ParseException, JSONException {
        boolean isDefaultNewTravel = "default_new".equalsIgnoreCase(travelType);
        boolean isOrganizedTrip = "organized_trip".equalsIgnoreCase(travelType);
        JSONObject destination = json.optJSONObject("destinations");
        // Null when the key is missing; an empty array later sets zhasacco to 1.
        JSONArray accommodations = destination.has("accommodations") ?
                destination.optJSONArray("accommodations") : null;
        int destinationId = destination.optInt("id");
        String startDate = destination.optString("start_date");
        // From here startDate holds shortFmt text for the start of the day. datedbFmt2 and apiFmt
        // parse it again below, so both must accept what shortFmt produces.
        if (!StringUtils.isBlank(startDate)) startDate = shortFmt.format(DateUtils.startOfDay(apiFmt.parse(startDate)));
        if (!StringUtils.isBlank(startDate)) values.put("zstartdate", datedbFmt2.parse(startDate).getTime());
        String endDate = destination.optString("end_date");
        // endDate stays as raw API text: datedbFmt2 parses it here, and apiFmt parses it again in
        // the per-day split.
        if (!StringUtils.isBlank(endDate)) values.put("zenddate", datedbFmt2.parse(endDate).getTime());
        String createdAt = destination.optString("created_at");
        if (!StringUtils.isBlank(createdAt)) values.put("zcreatedat", datedbFmt2.parse(createdAt).getTime());
        String updatedAt = destination.optString("updated_at");
        if (!StringUtils.isBlank(updatedAt)) values.put("ZUPDATEDAT", datedbFmt2.parse(updatedAt).getTime());
        // A destination with neither date gets a shared trip created from its id, and the trip's
        // local id is kept on the row.
        if (StringUtils.isBlank(startDate) && StringUtils.isBlank(endDate)) {
            Trip trip = Trip.createSharedTrip(destinationId, db);
            values.put("ZTRIPLOCAL", trip.localId);
        }
        values.put("ZSTARTTIME", destination.optString("get_start_time"));
        values.put("ZENDTIME", destination.optString("get_end_time"));
        String destinationName = destination.optString("name");
        // 0 when 'from_cruise_id' is missing; the cruise columns of the read queries only react to
        // values above 0.
        values.put("ZCRUISEID", destination.optInt("from_cruise_id", 0));
        values.put("zname", destinationName);
        values.put("zidmtrip", destinationId);
        values.put("zuserid", destination.optString("user_id"));
        values.put("zvoyageid", travelId);
        values.put("zidentifier", destination.optString("identifier"));
        values.put("zisactive", destination.optInt("is_active"));
        // For guide destinations zvisits holds the guide description text, whereas flight and
        // custom rows store their whole JSON there.
        values.put("zvisits", destination.optString("guide_description"));
        boolean hasSafetyScores = allowSafetyScores && destination.optBoolean("has_safety_scores");
        values.put("ZHASSAFETYSCORES", hasSafetyScores ? 1 : 0);
        boolean hasCoordinate = false;
        if (destination.has("coordinate")) {
            JSONObject coordinate = destination.optJSONObject("coordinate");
            if (coordinate != null) {
                // -500 lies outside any valid degree and marks a missing value; both axes must be
                // present before the row and hasCoordinate take them.
                double latitude = coordinate.optDouble("latitude", -500);
                double longitude = coordinate.optDouble("longitude", -500);
                if (latitude != -500.0d && longitude != -500.0d) {
                    values.put("zlatitude", latitude);
                    values.put("zlongitude", longitude);
                    hasCoordinate = true;
                }
            }
        }
        // When a package name is given, its bounds set ZRADIUS. Their center fills the coordinate
        // only when the JSON had none.
        String skPackageName = destination.optString("skobbler_package_name");
        if (!StringUtils.isBlank(skPackageName)) {
            JSONObject packagesObject = destination.optJSONObject("skobbler_packages");
            JSONObject bounds = packagesObject.optJSONObject(skPackageName);
            if (bounds != null && bounds.length() > 0) {
                RegionBounds regionBounds = new RegionBounds(bounds);
                values.put("ZRADIUS", regionBounds.getRadius());
                org.mapsforge.a.a.a_2 computeCenter = regionBounds.computeCenter();
                if (!hasCoordinate) {
                    values.put("zlatitude", computeCenter.getLatitude());
                    values.put("zlongitude", computeCenter.getLongitude());
                }
            }
        }
        String guideSku = destination.optString("guide_sku");
        // a destination without guide is stored as a "ghost city"
        boolean guideIsMissing = StringUtils.isBlank(guideSku) || !destination.has("guide_id");
        // Rows for destinations without a guide get every booking flag at 0, the 'ghost_city' sku
        // and at most the first guide picture path.
        if (guideIsMissing) {
            Context context = db.context;
            values.put("zhasacco", 0);
            values.put("zhaschecking", 0);
            values.put("zhasbookairport", 0);
            values.put("zguidesku", "ghost_city");
            if (destination.has("guide_pictures")) {
                JSONArray pictures = destination.optJSONArray("guide_pictures");
                if (pictures != null && pictures.length() > 0) {
                    JSONObject picture = pictures.optJSONObject(0);
                    if (picture != null && picture.has("image_path"))
                        values.put("ZPICTUREURI", picture.optString("image_path"));
                }
            }
            values.put("ZMAINTRIP", tripId);
            // The coordinate is also saved in preferences under 'latitude_st_dest_<id>' and
            // 'longitude_st_dest_<id>'. Without a coordinate object -500 is saved, and org.json's
            // optDouble without a default yields NaN for a missing key.
            String tripKey = "st_dest_" + destination.optInt("id");
            JSONObject coordinate = destination.optJSONObject("coordinate");
            float latPlaceholder = -500f, lonPlaceholder = -500f;
            if (coordinate != null) {
                latPlaceholder = (float) coordinate.optDouble("latitude");
                lonPlaceholder = (float) coordinate.optDouble("longitude");
            }
            AppPreferences settings = AppPreferences.getInstance(context);
            settings.putFloat("latitude_" + tripKey, latPlaceholder);
            settings.putFloat("longitude_" + tripKey, lonPlaceholder);
        } else {
            Context context = db.context;
            // zhasacco is 1 only when the 'accommodations' array is present and empty; a missing
            // array or one with entries gives 0.
            values.put("zhasacco", accommodations != null && accommodations.length() <= 0 ? 1 : 0);
            values.put("zhaschecking", 0);
            values.put("zhasbookairport", 0);
            values.put("zguideid", destination.optInt("guide_id"));
            values.put("zguidename", destination.optString("guide_name"));
            values.put("zguidesku", guideSku);
            values.put("zidlocal", destination.optString("id_local"));
            values.put("zistemplate", destination.optInt("is_template"));
            values.put("znbdays", destination.optInt("nb_days"));
            values.put("znbhours", destination.optInt("nb_hours"));
            values.put("znbminutes", destination.optInt("nb_minutes"));
            values.put("ZMAINTRIP", tripId);
            // The picture URI is resolved through ImageResolver from the image path that
            // FileStorage gives for the guide sku.
            values.put("ZPICTUREURI", ImageResolver.resolve(fileStorage.getImagePath(guideSku), "graphics", context));
        }
        // For guide-less destinations each package is stored as its own region bound row, and
        // their union box is written back for the destination. The union's radius overrides the
        // radius from the single named package. The start values lie outside any degree range, so
        // the first package replaces them. An exception stops the loop and leaves ZSKPKG unset and
        // ZRADIUS as it was.
        if (guideIsMissing && destination.has("skobbler_packages")) {
            JSONObject packages = destination.optJSONObject("skobbler_packages");
            if (packages != null && packages.length() > 0) {
                ArrayList<String> keys = new ArrayList<>();
                try {
                    Iterator<String> iterator = packages.keys();
                    double minLat = 10000;
                    double maxLat = -10000;
                    double minLon = 10000;
                    double maxLon = -1000;
                    while (iterator.hasNext()) {
                        String regionName = iterator.next();
                        JSONObject skPackage = packages.optJSONObject(regionName);
                        if (skPackage != null) {
                            keys.add(regionName);
                            RegionBounds regionBounds = new RegionBounds(skPackage);
                            minLat = Math.min(minLat, regionBounds.minLatitude);
                            maxLat = Math.max(maxLat, regionBounds.maxLatitude);
                            minLon = Math.min(minLon, regionBounds.minLongitude);
                            maxLon = Math.max(maxLon, regionBounds.maxLongitude);
                            RegionBounds.insertDestination(regionBounds, regionName, destinationId, db);
                        }
                    }
                    RegionBounds unionBounds = new RegionBounds(minLat, maxLat, minLon, maxLon);
                    RegionBounds.updateDestination(unionBounds, destinationId, db);
                    values.put("ZSKPKG", StringUtils.join(keys));
                    values.put("ZRADIUS", unionBounds.getRadius());
                } catch (Exception e) {
                    ErrorLogger.log(e, false);
                }
            }
        }
        // Status 10 marks guide-less rows: queryDownloadableGuides skips them and
        // queryOutdatedGuides selects only them.
        if (guideIsMissing) values.put("ZDOWNLOADSTATUS", 10);
        else values.put("ZDOWNLOADSTATUS", 1);
        // Per-day split: one row for each calendar day from start to end that falls inside
        // tripDates. Each row overwrites the date and day keys that the previous row left in
        // values.
        if (daysAsDestinations && !StringUtils.isBlank(startDate) && !StringUtils.isBlank(endDate)
                && tripDates != null && daysDates != null) {
            long endTime = apiFmt.parse(endDate).getTime();
            // nbDays counts both ends, so if daysBetweenRaw reports 2 the loop makes three turns.
            int nbDays = (int) DateUtils.daysBetweenRaw(datedbFmt2.parse(startDate).getTime(), datedbFmt2.parse(endDate).getTime());
            nbDays++;
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(apiFmt.parse(startDate).getTime());
            DateUtils.startOfDayCalendar(cal);
            // Days before the first trip day or after the last one are passed over, but each still
            // uses up a loop turn.
            long firstStart = tripDates[0].getTime();
            long lastStart = tripDates[tripDates.length - 1].getTime();
            boolean isFirst = true;
            for (int i = 0; i < nbDays; i++) {
                // A stopped SyncControl ends the loop, and rows already inserted stay.
                if (control == null || control.isRunning()) {
                    long dayMillis = cal.getTime().getTime();
                    if (dayMillis < firstStart || dayMillis > lastStart) {
                        cal.add(Calendar.DATE, 1);
                    } else {
                        values.put("zstartdate", DateUtils.shiftByOffset(cal.getTime().getTime(), false));
                        // On 'organized_trip' the end is the earlier of the day's ceiling and the
                        // destination end. If that is not after the day's start, the full day is
                        // used instead, so an end exactly at the day's start gives a whole-day
                        // row. Other types take the earlier of the two without that check.
                        if (isOrganizedTrip) {
                            Date endOfDay = DateUtils.dayCeiling(cal.getTime());
                            Date dayEnd = new Date(Math.min(endOfDay.getTime(), endTime));
                            Date finalEnd = (dayEnd.after(cal.getTime()) ? dayEnd : endOfDay);
                            values.put("zenddate", DateUtils.shiftByOffset(finalEnd.getTime(), false));
                        } else {
                            long min = Math.min(DateUtils.dayCeiling(cal.getTime()).getTime(), endTime);
                            values.put("zenddate", DateUtils.shiftByOffset(min, false));
                        }
                        // ZDAY comes from daysDates. A day outside them is set to 1 if it is on or
                        // before the first entry or the array is empty, and to the last day number
                        // otherwise, with ZDAYINTRIP 0 recording that it lies outside.
                        int dayNum = getDayNumberInRange(cal.getTime(), daysDates);
                        int effectiveDay;
                        if (dayNum <= 0) {
                            if (daysDates.length > 0 && cal.getTime().getTime() <= daysDates[0].getTime()) {
                                effectiveDay = 1;
                            } else if (daysDates.length <= 0) {
                                effectiveDay = 1;
                            } else {
                                effectiveDay = daysDates.length;
                            }
                            values.put("ZDAY", effectiveDay);
                            values.put("ZDAYINTRIP", 0);
                        } else {
                            values.put("ZDAY", dayNum);
                            values.put("ZDAYINTRIP", 1);
                        }
                        // ZDAYDESTINATION is the 1-based position in tripDates, and an unmatched
                        // day falls to 1.
                        values.put("ZDAYDESTINATION", getZeroBasedDayIndex(cal.getTime(), tripDates) + 1);
                        if (isDefaultNewTravel) values.put("ZSHOWINDESTINATION", i == 0 ? 1 : 0);
                        else values.put("ZSHOWINDESTINATION", 1);
                        // ZISORIGIN is 1 on the first inserted row only.
                        values.put("ZISORIGIN", isFirst ? 1 : 0);
                        db.insert("ZDESTINATIONS", values);
                        cal.add(Calendar.DATE, 1);
                        isFirst = false;
                    }
                } else {
                    break;
                }
            }
        } else {
            // Single-row path: ZDAY is the 1-based trip day of the start, or 0 when it lies
            // outside tripDates. Without a start date, any ZDAY already in values is kept.
            if (!StringUtils.isBlank(startDate) && tripDates != null) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(apiFmt.parse(startDate).getTime());
                DateUtils.startOfDayCalendar(cal);
                values.put("ZDAY", getDayNumberInRange(cal.getTime(), tripDates));
            }
            values.put("ZSHOWINDESTINATION", 1);
            values.put("ZISORIGIN", 1);
            db.insert("ZDESTINATIONS", values);
        }
        // Guide translations are stored as 'Destination' rows keyed by the destination id, one per
        // language entry, until SyncControl stops. Null entries are skipped.
        if (!guideIsMissing) {
            JSONArray guideTranslations = destination.optJSONArray("guide_translations");
            if (guideTranslations != null) {
                hasTranslation(destinationId, db);
                for (int i = 0; i < guideTranslations.length() &&
                        (control == null || control.isRunning()); i++) {
                    JSONObject translation = guideTranslations.optJSONObject(i);
                    if (translation == null) continue;
                    String text = translation.optString("name");
                    String lang = translation.optString("lang");
                    insertDestinationTranslation(destinationId, text, lang, db);
                }
            }
        }
        // Accommodation rows inherit the destination's sku, or 'ghost_city' for guide-less
        // destinations.
        String guideSkuVC = guideIsMissing ? "ghost_city" : guideSku;
        if (isDefaultNewTravel
                || TravelTypeChecker.isOrganized(travelType)) {
            insertAccommodations(travelId, destinationId,
                    tripId, groupId, guideSkuVC, daysAsDestinations,
                    accommodations,
                    tripDates,
                    values, datedbFmt, db, control);
        }
        // Suggested tags are processed for every destination. When 'suggested_pois' exists, values
        // is cleared there, so the destination keys are gone afterwards.
        insertSuggestedTags(values, destination, destinationId, db);
    }

    /**
     * Returns the 1-based day of date within flightDays, or 0 when no span from a day's start to
     * its ceiling contains it. Unlike getDayNumber it has no before or after fallback.
     */
    private static int getDayNumberInRange(Date date, Date[] flightDays) {
        if (flightDays != null) {
            for (int i = 0; i < flightDays.length; i++) {
                Date startDate = flightDays[i];
                Date endDate = DateUtils.dayCeiling(startDate);
                if (DateUtils.isInRange(startDate, endDate, date)) return i + 1;
            }
        }
        return 0;
    }

    /**
     * True when ZTRANSLATION already holds 'Destination' rows for this model id. False for ids of
     * 0 or less and when the check throws.
     */
    public static boolean hasTranslation(int guideId, Database db) {
        if (guideId > 0) try {
            return db.hasRows("ZTRANSLATION", "ZMODELID=" + guideId + " AND " +
                    "zmodeltype='Destination'", null);
        } catch (Throwable th) {
            ErrorLogger.log(th, false);
        }
        return false;
    }

    /**
     * Rows are keyed by ZMODELID with ZMODELIDSHARE -1, the same key hasTranslation looks up.
     * Returns true when insert reports a positive row id; the local ContentValues is cleared in
     * finally.
     */
    private static boolean insertDestinationTranslation(int destinationGuideId, String name, String language, Database db) {
        boolean result = false;
        ContentValues values = new ContentValues();
        try {
            values.put("zname", name);
            values.put("zmodeltype", "Destination");
            values.put("ZMODELID", destinationGuideId);
            values.put("ZMODELIDSHARE", -1);
            values.put("zlanguage", language);
            result = db.insert("ZTRANSLATION", values) > 0;
        } catch (Throwable th) {
            ErrorLogger.log(th, false);
        } finally {
            values.clear();
        }
        return result;
    }

    /**
     * Saves the accommodations through Accommodation.saveAll first, then mirrors each one into
     * ZDESTINATIONS as a visible origin row with ZISACCOMMODATION 1. The mirror row carries the
     * destination's id as zidmtrip and the accommodation id in ZIDMTRIPACCOMMODATION, which the
     * grouped query uses to find address, check-out and transport data. Each row's POI name
     * translations follow it. The method returns as soon as SyncControl stops, leaving earlier
     * rows in place.
     */
    private static void insertAccommodations(int travelId, int destinationId, int tripId, int groupId, String guideSku, boolean daysAsDestinations, JSONArray accommodations,
                                             Date[] flightDays, ContentValues values, SimpleDateFormat inputFmt, Database db, SyncControl control) throws ParseException, JSONException {
        int accommodationCount;
        JSONObject usersPoiIdsToAccommodationIds = new JSONObject();
        JSONObject accommodationIdsToUsersPoiIds = new JSONObject();
        Accommodation.saveAll(groupId, destinationId, travelId, tripId, daysAsDestinations, accommodations, inputFmt, flightDays, false, control, db);
        for (accommodationCount = 0; accommodations != null && accommodationCount < accommodations.length(); accommodationCount++) {
            if (control == null || control.isRunning()) {
                JSONObject accommodationJSONObject = accommodations.optJSONObject(accommodationCount);
                if (accommodationJSONObject != null) {
                    // values is cleared for each accommodation, so no destination key carries into
                    // these rows.
                    values.clear();
                    values.put("zuserid", accommodationJSONObject.optString("creator_id"));
                    values.put("zidmtrip", destinationId);
                    String startDate = accommodationJSONObject.optString("start_date");
                    if (!StringUtils.isBlank(startDate))
                        values.put("zstartdate", inputFmt.parse(startDate).getTime());
                    String endDate = accommodationJSONObject.optString("end_date");
                    if (!StringUtils.isBlank(endDate))
                        values.put("zenddate", inputFmt.parse(endDate).getTime());
                    // optInt gives 0 for a missing id, and only positive ids are stored on the
                    // row.
                    int idPoi = accommodationJSONObject.optInt("poi_id");
                    int userPoiId = accommodationJSONObject.optInt("user_poi_id");
                    usersPoiIdsToAccommodationIds.put(String.valueOf(userPoiId), accommodationJSONObject.optInt("id"));
                    accommodationIdsToUsersPoiIds.put(accommodationJSONObject.optInt("id") + "", userPoiId);
                    if (idPoi > 0) values.put("ZPOI_ID", idPoi);
                    if (userPoiId > 0) values.put("ZUSER_POI", userPoiId);
                    values.put("ZHASVC", accommodationJSONObject.optBoolean("has_virtual_card") ? 1 : 0);
                    values.put("zname", accommodationJSONObject.optString("name"));
                    values.put("zvoyageid", travelId);
                    values.put("zguidesku", guideSku);
                    values.put("ZMAINTRIP", tripId);
                    values.put("ZSHOWINDESTINATION", 1);
                    values.put("ZISACCOMMODATION", 1);
                    values.put("ZIDMTRIPACCOMMODATION", accommodationJSONObject.optInt("id"));
                    values.put("ZISORIGIN", 1);
                    db.insert("ZDESTINATIONS", values);
                    hasTranslation(destinationId, db);
                    // Each key of 'translations' is a language code. The name is stored against
                    // the POI id when that is positive, else against the user POI id via
                    // ZMODELIDSHARE; with neither, the row holds only name and language. A failing
                    // insert is logged and the next language is tried.
                    if (accommodationJSONObject.has("translations")) {
                        JSONObject translations = accommodationJSONObject.optJSONObject("translations");
                        if (translations != null) {
                            Iterator<String> iterator = translations.keys();
                            while (iterator != null && iterator.hasNext() &&
                                    (control == null || control.isRunning())) {
                                String key = iterator.next();
                                String value = translations.optString(key);
                                try {
                                    values.clear();
                                    values.put("zname", value);
                                    if (idPoi > 0) {
                                        values.put("zmodeltype", "poi");
                                        values.put("ZMODELID", idPoi);
                                        values.put("ZMODELIDSHARE", -1);
                                    } else if (userPoiId > 0) {
                                        values.put("zmodeltype", "poi");
                                        values.put("ZMODELID", -1);
                                        values.put("ZMODELIDSHARE", userPoiId);
                                    }
                                    values.put("zlanguage", key);
                                    db.insert("ZTRANSLATION", values);
                                } catch (Throwable th) {
                                    ErrorLogger.log(th, false);
                                }
                            }
                        }
                    }
                }
            } else {
                return;
            }
        }
    }

    /**
     * Runs only when 'suggested_pois' exists. Its tag goes into ZTAGTRAVEL with insertOrReplace,
     * keyed by zidmtrip for type 'prod' and by zidshare otherwise. When the tag id is positive,
     * each listed POI is linked to the tag and the destination in ZMODELTRAVELTAG. Failures are
     * logged, not thrown.
     */
    private static void insertSuggestedTags(ContentValues values, JSONObject destination, int destinationId, Database db) {
        try {
            if (destination.has("suggested_pois")) {
                values.clear();
                JSONObject suggestedPois = destination.optJSONObject("suggested_pois");
                JSONObject tag = suggestedPois.optJSONObject("tag");
                if (tag != null) {
                    values.put("zname", tag.optString("name"));
                    values.put("ZSKU", tag.optString("product_sku"));
                    if ("prod".equalsIgnoreCase(tag.optString("type")))
                        values.put("zidmtrip", tag.optInt("id"));
                    else values.put("zidshare", tag.optInt("id"));
                    db.insertOrReplace("ZTAGTRAVEL", values);
                }
                values.clear();
                int tagId = tag != null ? tag.optInt("id") : -1;
                if (tagId > 0) {
                    db.hasRows("ZMODELTRAVELTAG", "ZDESTINATIONID=".concat(String.valueOf(destinationId)), null);
                    try {
                        JSONArray pois = suggestedPois.optJSONArray("pois");
                        // Type, tag and destination stay in values for every POI; only the two POI
                        // id keys change per iteration, and optInt gives 0 for a missing one.
                        values.put("ZMODELTYPE", "poi");
                        values.put("ztag", tagId);
                        values.put("ZDESTINATIONID", destinationId);
                        for (int i = 0; pois != null && i < pois.length(); i++) {
                            JSONObject poi = pois.optJSONObject(i);
                            values.put("ZMODELIDSHARE", poi.optInt("user_poi_id"));
                            values.put("ZMODELID", poi.optInt("id"));
                            db.insertOrReplace("ZMODELTRAVELTAG", values);
                        }
                    } catch (Exception e) {
                        ErrorLogger.log(e, false);
                    }
                }
            }
        } catch (Exception e1) {
            ErrorLogger.log(e1, false);
        }
    }

    /**
     * Writes one transport segment as a visible origin row and returns its arrival time in
     * inputFmt milliseconds, preferring the estimated arrival over the scheduled one, or -1.
     * values is not cleared first, so the caller's keys are kept. datedbFmt3 is switched to each
     * airport's zone in turn and is left set to the arrival zone, or to GMT.
     */
    public static long insertFlightDestination(final int travelId, final int tripId,
                                               final boolean daysAsDestinations,
                                               final int tripDay,
                                               long time, Date[] flightDays,
                                               ArrayList<String> usersPoiIds, JSONObject json,
                                               JSONObject destination, ContentValues values,
                                               final SimpleDateFormat inputFmt,
                                               final SimpleDateFormat datedbFmt, final SimpleDateFormat datedbFmt3,
                                               Database db, SyncControl control) throws ParseException, JSONException {
        values.put("ZHASVC", destination.optBoolean("has_virtual_card") ? 1 : 0);
        // For a leg that continues to a layover, the gap from a positive time to the departure is
        // stored; for example, a departure parsed as 14:00 with time at 12:30 gives 5,400,000 ms.
        if (destination.optBoolean("to_layover") && time > 0L) {
            long now = parseFirstTime(inputFmt, destination.optString("estimated_departure"), destination.optString("departure"));
            if (now > 0L) values.put("ZTO_LAYOVER_REMAINING_TIME", now - time);
        }
        values.put("ZISLINKED", destination.optBoolean("is_tracked") ? 1 : 0);
        long arrivalTime = parseFirstTime(inputFmt, destination.optString("estimated_arrival"), destination.optString("arrival"));
        values.put("Z_IS_CHECKING_HIDDEN", 0);
        values.put("Z_IS_AIRPORT_TRANSFER_HIDDEN", 0);
        String startTimeDate = StringUtils.firstNonBlank(destination.optString("estimated_departure"), destination.optString("departure"));
        String airline = destination.optString("airline_company");
        String timeZoneRegionName = null;
        JSONObject airport = destination.optJSONObject("transport_departure_airport");
        if (airport != null) {
            String iata = airport.optString("iata");
            if (!StringUtils.isBlank(iata)) values.put("ZDEPARTURE_IATA", iata);
            timeZoneRegionName = airport.optString("time_zone_region_name");
        }
        // zstartdate_tzr is parsed in the departure airport's zone (GMT when unknown), while
        // zstartdate uses inputFmt, so the row holds both readings of the same text.
        if (!StringUtils.isBlank(timeZoneRegionName)) datedbFmt3.setTimeZone(TimeZone.getTimeZone(timeZoneRegionName));
        else datedbFmt3.setTimeZone(TimeZone.getTimeZone("GMT"));
        if (!StringUtils.isBlank(startTimeDate)) {
            values.put("zstartdate_tzr", datedbFmt3.parse(startTimeDate).getTime());
            values.put("zstartdate", inputFmt.parse(startTimeDate).getTime());
            // A layover leg with a positive tripDay is placed on that day. Otherwise the day is
            // set only when daysAsDestinations is on, using getDayNumber on datedbFmt's parse of
            // the start text.
            if (destination.optBoolean("to_layover") && tripDay > 0) {
                values.put("ZDAY", tripDay);
                values.put("ZDAYDESTINATION", tripDay);
                values.put("ZDAYINTRIP", 1);
            } else {
                if (daysAsDestinations) {
                    Date startDate = datedbFmt.parse(startTimeDate);
                    int dayNb = getDayNumber(startDate, flightDays);
                    values.put("ZDAY", dayNb);
                    values.put("ZDAYDESTINATION", dayNb);
                    values.put("ZDAYINTRIP", 1);
                }
            }
        }
        // The arrival side repeats this with the arrival airport's zone, for zenddate_tzr and
        // zenddate.
        String localTimezoneRegionName = "";
        JSONObject arrivalAirport = destination.optJSONObject("transport_arrival_airport");
        if (arrivalAirport != null) localTimezoneRegionName = arrivalAirport.optString("time_zone_region_name");
        if (!StringUtils.isBlank(localTimezoneRegionName)) datedbFmt3.setTimeZone(TimeZone.getTimeZone(localTimezoneRegionName));
        else datedbFmt3.setTimeZone(TimeZone.getTimeZone("GMT"));
        String endTimeDate = StringUtils.firstNonBlank(destination.optString("estimated_arrival"), destination.optString("arrival"));
        if (!StringUtils.isBlank(endTimeDate)) {
            values.put("zenddate_tzr", datedbFmt3.parse(endTimeDate).getTime());
            values.put("zenddate", inputFmt.parse(endTimeDate).getTime());
        }

        if (destination.optBoolean("departure_has_time"))
            values.put("ZDEPARTURE_HAS_TIME", 1);
        else values.put("ZDEPARTURE_HAS_TIME", 0);
        String transportType = destination.optString("transport_type");
        values.put("ZTRANSPORT_TYPE", transportType);
        values.put("ZDEPARTURE_CITY", destination.optString("departure_city"));
        values.put("ZARRIVAL_CITY", destination.optString("arrival_city"));
        int flightId = destination.optInt("id");
        values.put("zidmtrip", flightId);
        int creatorId = json.optInt("creator_id");
        // The input JSON is changed in place to carry the creator id before it is stored whole in
        // zvisits.
        destination.put("hk_and_creator_id", creatorId);
        values.put("zvoyageid", travelId);
        values.put("zvisits", destination.toString());
        if (!StringUtils.isBlank(airline)) {
            values.put("ZAIRLINE_COMPANY", airline);
        }
        if (arrivalAirport != null) {
            String iata = arrivalAirport.optString("iata");
            if (!StringUtils.isBlank(iata)) values.put("ZARRIVAL_IATA", iata);
        }
        // A leg going to a layover gets no check-in flag, and a leg coming from one gets no
        // airport-booking flag; both are 1 otherwise. queryDestinationsGrouped offers an airport
        // transfer only when zhasbookairport is 1.
        values.put("zhaschecking", destination.has("to_layover")
                && destination.optBoolean("to_layover") ? 0 : 1);
        values.put("zhasbookairport", destination.has("from_layover")
                && destination.optBoolean("from_layover") ? 0 : 1);
        values.put("ZMAINTRIP", tripId);
        values.put("ZSHOWINDESTINATION", 1);
        values.put("ZISORIGIN", 1);
        db.insert("ZDESTINATIONS", values);
        boolean containsCheckInLinks = destination.has("transport_airline_check_in_links");
        if (containsCheckInLinks) {
            // The row's local primary key is looked up by its zidmtrip after the insert, so the
            // check-in links can point at it.
            int localId = DatabaseHelper.findLocalPk(flightId, "ZDESTINATIONS", db);
            JSONObject airlineLinks = destination.optJSONObject("transport_airline_check_in_links");
            if (airlineLinks != null && airlineLinks.length() > 0) {
                // Each key names a language and its link is saved against the row; the keys are
                // collected to decide the fallback below.
                Iterator<String> iterator = airlineLinks.keys();
                ArrayList<String> transportLanguageKeys = new ArrayList<>();
                while (iterator != null && iterator.hasNext() && (control == null ||
                        control.isRunning())) {
                    String language = iterator.next();
                    transportLanguageKeys.add(language);
                    String url = airlineLinks.optString(language);
                    AirlineCompanyQueries.updateAirlineCompanyUrl(db, url, localId, language);
                }
                // languages without their own link fall back to the English one
                Iterator<String> userIdsIterator = usersPoiIds.iterator();
                while (userIdsIterator.hasNext() && (control == null || control.isRunning())) {
                    String userId = userIdsIterator.next();
                    if (!transportLanguageKeys.contains(userId)) {
                        if (airlineLinks.has("en")) {
                            String url = airlineLinks.optString("en");
                            AirlineCompanyQueries.updateAirlineCompanyUrl(db, url, localId, userId);
                        } else if (airlineLinks.has("en")) {
                            String url = airlineLinks.optString("en");
                            AirlineCompanyQueries.updateAirlineCompanyUrl(db, url, localId, userId);
                        }
                    }
                }
            }
        }
        return arrivalTime;
    }

    /**
     * Parses the estimated text when it is non-blank, otherwise the scheduled one, and returns -1
     * when both are blank. If the estimated text is present but fails to parse, the scheduled one
     * is not tried and -1 is returned after logging.
     */
    public static long parseFirstTime(SimpleDateFormat tzFormat, String estimated, String scheduled) {
        long time = -1;
        try {
            boolean estimatedEmpty = StringUtils.isBlank(estimated) ? true : false;
            boolean scheduledEmpty = StringUtils.isBlank(scheduled) ? true : false;
            if (!estimatedEmpty) time = tzFormat.parse(estimated).getTime();
            else if (!scheduledEmpty) time = tzFormat.parse(scheduled).getTime();
        } catch (ParseException pe) {
            ErrorLogger.log(pe, false);
        }
        return time;
    }

    /**
     * Stores a custom segment whose dates come from the outer json, while its id, creator and
     * stored JSON come from destination. ZHASVC is 0, and datedbFmt is switched to GMT, which
     * stays set on the caller's formatter.
     */
    public static void insertCustomDestination(int travelId, int tripId,
                                               boolean daysAsDestinations, Date[] tripDates, ContentValues values, JSONObject destination,
                                               SimpleDateFormat shortFmt, SimpleDateFormat datedbFmt,
                                               Database db, JSONObject json) throws ParseException, JSONException {
        datedbFmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        values.put("ZHASVC", 0);
        String startDate = StringUtils.normalize(json.optString("start_date"));
        if (!StringUtils.isBlank(startDate)) {
            values.put("zstartdate", datedbFmt.parse(startDate).getTime());
            // With days as destinations, the start is parsed again with shortFmt to find its
            // 1-based day through getDayNumber, which gives 0 before the trip and length+1 after
            // it.
            if (daysAsDestinations) {
                Date startDate2 = shortFmt.parse(startDate);
                int dayNb = getDayNumber(startDate2, tripDates);
                values.put("ZDAY", dayNb);
                values.put("ZDAYDESTINATION", dayNb);
                values.put("ZDAYINTRIP", 1);
            }
        }
        String endDate = StringUtils.normalize(json.optString("end_date"));
        if (!StringUtils.isBlank(endDate)) values.put("zenddate", datedbFmt.parse(endDate).getTime());
        values.put("zidmtrip", destination.optInt("id"));
        // The creator id here comes from destination, whereas insertFlightDestination reads it
        // from json.
        int creatorId = destination.optInt("creator_id");
        destination.put("hk_and_creator_id", creatorId);
        values.put("zvoyageid", travelId);
        values.put("zvisits", destination.toString());
        values.put("ZMAINTRIP", tripId);
        values.put("ZSHOWINDESTINATION", 1);
        values.put("ZISORIGIN", 1);
        db.insert("ZDESTINATIONS", values);
    }

    /**
     * Finds the main voyage's flights that land at the airport the earliest flight left from and
     * takes the one with the lowest primary key. It returns that flight's arrival, shifted with
     * the read direction, plus one hour, or -1 when no such flight exists or the query fails.
     * Example: if the earliest flight leaves from airport X, a later flight into X arriving at T
     * yields T plus one hour.
     */
    public static long getFlightArrivalPlusHour(final Database db) {
        try {
            String query = "  select " +
                    " zdestinations.zenddate " +
                    " from zvoyage " +
                    " LEFT JOIN ZDESTINATIONS ON ZDESTINATIONS.zvoyageid=zvoyage.zidmtrip " +
                    "AND ZDESTINATIONS.ZSHOWINDESTINATION=1 ".
                    concat("      where ").
                    concat("zvoyage.zidmtrip>0 ").
                    concat(" AND zvoyage.zismain=1 ").
                    concat(" AND zdestinations. ztransport_type in (  'Plane'  , 'Private Flight') ").
                    concat(" and zdestinations.zarrival_iata=").
                    concat("  (   select zdestinations.zdeparture_iata " +
                            " from zvoyage LEFT JOIN ZDESTINATIONS ON ZDESTINATIONS.zvoyageid=zvoyage.zidmtrip AND ZDESTINATIONS.ZSHOWINDESTINATION=1  ").
                    concat("    where ").
                    concat("zvoyage.zidmtrip>0 ").
                    concat(" AND zvoyage.zismain=1 ").
                    concat(" AND zdestinations. ztransport_type in (  'Plane'  , 'Private Flight') ").
                    concat(" ORDER BY   " +
                            "zdestinations.zstartdate asc limit 1  ").
                    concat(")  ").
                    concat(" ORDER BY   zdestinations.z_pk asc ").
                    concat(" limit 1 ");
            Cursor cursor = db.rawQuery(query, (String[]) null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        long arrivalDate = cursor.getLong(0);
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(DateUtils.shiftByOffset(arrivalDate, true));
                        calendar.add(Calendar.HOUR_OF_DAY, 1);
                        return calendar.getTimeInMillis();
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
        return -1L;
    }

    /**
     * details[0] is used only when the array has at least two elements and its first is non-blank.
     * Otherwise the label is the localized Day string and the number, upper-cased, for example
     * 'DAY 3' when that string is 'Day'.
     */
    public static String getDayLabel(final String[] details, final int day, final Context context) {
        if (details.length > 1 && !StringUtils.isBlank(details[0])) return details[0];
        return Strings.format(context, "%s %d",
                context.getString(R.string.Day), day).toUpperCase();
    }

    /**
     * Lists the main voyage's segments that have a virtual card: transport rows, excluding
     * accommodation mirror rows, and ZACCOMMODATION rows. They are merged with UNION, which drops
     * identical rows, and ordered by start date. Dates are converted with the read direction, and
     * an empty list comes back on error.
     */
    public static ArrayList<VccItem> queryTransportSegments(Database db) {
        ArrayList<VccItem> list = new ArrayList<>();
        // A transport title is 'departure - arrival' when both cities are non-empty, else
        // whichever of them is not null. An accommodation title is the translated POI name, with
        // nullif turning an empty name into null so that zname is used.
        String query = " select zdestinations.zidmtrip as zidmtrip ,zdestinations.zstartdate as zstartdate,zdestinations.zenddate as zenddate ,  'transport'  as ZVCCSEGMENTTYPE "
                + "     , case when ifnull(ZDESTINATIONS.ZDEPARTURE_CITY,'')!='' and  ifnull(ZDESTINATIONS.ZARRIVAL_CITY,'')!=''  then   ZDESTINATIONS.ZDEPARTURE_CITY  ||  ' - ' ||  ZDESTINATIONS.ZARRIVAL_CITY   else   coalesce(ZDESTINATIONS.ZDEPARTURE_CITY,ZDESTINATIONS.ZARRIVAL_CITY)   end as ztitle , ZTRANSPORT_TYPE as transport_type "
                + "  from zdestinations  where  ZHASVC=1  and (zdestinations.zvoyageid=(select zidmtrip from zvoyage where zismain=1 limit 1 )) and ZISACCOMMODATION!=1 "
                + " union  select ZACCOMMODATION.zidmtrip as zidmtrip  ,ZACCOMMODATION.zstartdate as zstartdate  ,ZACCOMMODATION.zenddate as zenddate  , 'accommodation' as ZVCCSEGMENTTYPE , coalesce(nullif( ("
                + buildAccommodationNameSql(db.context)
                + ") ,''),ZACCOMMODATION.zname)  as ztitle , 'accommodation' as transport_type  from  ZACCOMMODATION  where  ZHASVC=1  and (ZACCOMMODATION.zvoyageid=(select zidmtrip from zvoyage where zismain=1 limit 1 ))  order by zstartdate  ";
        try (Cursor cursor = db.rawQuery(query, (String[]) null)) {
            while (cursor != null && cursor.moveToNext()) {
                String segmentType = Database.getString(cursor, "ZVCCSEGMENTTYPE");
                String title = Database.getString(cursor, "ztitle");
                long startDate = Database.getLong(cursor, "zstartdate");
                long endDate = Database.getLong(cursor, "zenddate");
                int id = Database.getInt(cursor, "zidmtrip");
                String transportType = Database.getString(cursor, "transport_type");
                list.add(new VccItem(segmentType, title,
                        DateUtils.shiftByOffset(startDate, true),
                        DateUtils.shiftByOffset(endDate, true), id,
                        transportType));
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
        return list;
    }

    /**
     * Builds a correlated scalar subquery that needs ZACCOMMODATION in the enclosing query. The
     * FROM zguide with type 'app' only supplies a row to attach the translation joins to; with no
     * such guide the result is null and the caller falls back to zname. The translation matched by
     * zpoi is preferred over the one matched by ZPOIIDSHARE.
     */
    public static String buildAccommodationNameSql(Context context) {
        String lang = AppPreferences.getLanguageCode(context);
        return " select coalesce(DESTINATIONPOIUSERTRANSLATION.zname,DESTINATIONPOISHAREUSERTRANSLATION.zname) " +
                " from zguide " +
                " LEFT JOIN ZTRANSLATION DESTINATIONPOIUSERTRANSLATION ON " +
                "DESTINATIONPOIUSERTRANSLATION.ZMODELTYPE='poi' " +
                " AND DESTINATIONPOIUSERTRANSLATION.zlanguage= '" + lang + "'" +
                " AND DESTINATIONPOIUSERTRANSLATION.zmodelid=ZACCOMMODATION.zpoi " +
                " LEFT JOIN ZTRANSLATION DESTINATIONPOISHAREUSERTRANSLATION ON " +
                "DESTINATIONPOISHAREUSERTRANSLATION.ZMODELTYPE='poi' " +
                " AND DESTINATIONPOISHAREUSERTRANSLATION.zlanguage= '" + lang + "'" +
                " AND DESTINATIONPOISHAREUSERTRANSLATION.zmodelidshare=ZACCOMMODATION.ZPOIIDSHARE " +
                " where " +
                "  zguide.zguidetype = 'app' ";
    }
}
