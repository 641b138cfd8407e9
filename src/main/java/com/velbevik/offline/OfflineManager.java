/*
 * Works out which parts of a guide's offline content are present and installs the missing parts.
 * computeDownloadStatus fills an OfflineState with one readiness flag per part. runAsyncCheck and
 * getStorageWarning read those flags, either to start DownloadService or to size the space the
 * missing parts need. The install methods copy zip assets from the APK into FileStorage
 * directories and unzip them, passing the CancelToken and OfflineState to FileUtils.unzip.
 * cleanPoiDatabase moves user data out of a legacy POI database, and syncMediaFiles downloads the
 * pictures and graphics not yet marked synced.
 */
package com.velbevik.offline;

import android.content.Context;
import android.database.Cursor;

import com.velbevik.database.DaoFactory;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.dao.model.OfflineState;
import com.velbevik.dao.model.entity.MediaRecord;
import com.velbevik.dao.model.download.DownloadItem;
import com.velbevik.dao.services.DownloadService;
import com.velbevik.download.CancelToken;
import com.velbevik.format.FormatLocales;
import com.velbevik.image.ImageResolver;
import com.velbevik.guide.CityQueries;
import com.velbevik.guide.DestinationQueries;
import com.velbevik.guide.GuideQueries;
import com.velbevik.guide.Picture;
import com.velbevik.net.Downloader;
import com.velbevik.osm.bounds.RegionBounds;
import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.util.DateUtils;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.FileUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.Tracer;
import com.velbevik.tools.ToastUtils;
import com.velbevik.view.BaseMainMtripActivity;
import com.velbevik.view.BaseParseActivity;
import com.runawaytrips.guides.alicante.R;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Every member is a static method, so the class keeps no state of its own; shared state sits in
 * the AppSession, AppPreferences, FileStorage and DatabaseHelper singletons it calls.
 */
public final class OfflineManager {

    /**
     * Starts a foreground download of the current session's guide with its trip id, using values
     * read from AppSession.
     */
    public static void startOfflineDownload(BaseMainMtripActivity baseMainMtripActivity) {

        // A null activity is ignored here and again in startDownloadService, so nothing is started
        // and no exception is thrown.
        if (baseMainMtripActivity == null) return;
        Context context = baseMainMtripActivity.getApplicationContext();
        // AppSession.guideId is a static field, so init must run first for the guide id read on
        // the next line to belong to this context.
        AppSession.init(context);
        String downloadCityName = AppSession.guideId;
        // The ghost-city flag is passed as the addCityCenter argument of startDownloadService.
        boolean isGhostCity = AppSession.isGhostCity(context);
        int idTrip = AppSession.getTripId(context);
        startDownloadService(downloadCityName, isGhostCity, idTrip, false, baseMainMtripActivity);
    }
    /**
     * Flags the guide as an airport guide and hands every argument to DownloadService.start.
     */
    public static void startDownloadService(String guideID, boolean addCityCenter, int idTrip, boolean backgroundDownload, BaseMainMtripActivity activity) {
        if (activity == null) return;
        // Only a substring test is used, so an id such as "xyz_airport_2" also counts as an
        // airport guide.
        boolean isAirport = StringUtils.nullToEmpty(guideID).contains("_airport");
        DownloadService.start(activity, guideID, addCityCenter, idTrip, backgroundDownload, isAirport);
    }

    /**
     * Answers whether the guide can be opened offline by checking several stores in turn and
     * returning true at the first hit; any exception yields false.
     */
    public static boolean isOfflineAvailable(String guideID, Context context) {
        new Tracer();
        try {
            // After an app update only the main database file is checked. Otherwise the checks run
            // in this order: a downloaded guide that the DAO also reports as downloaded, a cached
            // guide, then a bundled guide.
            if (AppPreferences.isAppUpdated(context)) {
                String dbPath = FileStorage.getInstance(context).databaseDir + "/" + FileStorage.databaseName(context);
                if ((new File(dbPath)).exists()) return true;
            } else {
                if (ToastUtils.isGuideDownloaded(guideID, context)) {
                    DaoFactory dao = DaoFactory.getInstance(context);
                    if (dao.isDownloaded(guideID, false, false)) return true;
                }
                if (ToastUtils.hasCachedGuide(guideID, context)) return true;
                if (ToastUtils.hasBundledGuide(guideID, context)) return true;
            }

            // The installed map is a fallback for both branches, so a guide with only its map in
            // place still counts as available.
            if (ToastUtils.isMapInstalled(guideID, context)) {
                return true;
            }

            return false;
        } catch (Exception e) {
            ErrorLogger.log(e, false);
            return false;
        }
    }

    /**
     * Estimates the internal and external space the parts not yet ready will need. It returns ""
     * when the device has enough space, a localized warning when it does not, and null when
     * neither total is positive or an exception occurs.
     */
    public static String getStorageWarning(OfflineState file, org.json.JSONObject json, Context context) {
        try {
            AppPreferences.getInstance(context);
            int internalRequiredTotal = 0;
            int externalRequiredTotal = 0;
            int description;
            // The guide database is counted at the size of its packaged asset.
            if (!file.guideReady) {
                internalRequiredTotal += CursorUtils.assetSize(context, "data/" + FileStorage.databaseName(context));
            }

            String routePath = FileStorage.getInstance(context).routeDir(file.guideId);
            File routeDb;
            // A missing or small "route_metro_size" is raised to 3145728 bytes (3 MiB). The size
            // of the existing r_db file is then subtracted, because that file's space is already
            // taken.
            if (!file.metroRoutesReady) {
                description = json.optInt("route_metro_size");
                if (description < 3145728) {
                    description = 3145728;
                }

                routeDb = new File(routePath + "/r_db");
                // The sum is done in long and cast back to int. If r_db is larger than the asset
                // and route sizes, the total can go negative, which the later branches handle.
                internalRequiredTotal = (int) ((long) internalRequiredTotal + (long) description - FileUtils.sizeOf(routeDb));
            }

            // The street routes use the same r_db file as the metro routes, so when both are
            // missing its size is subtracted twice.
            if (!file.streetRoutesReady) {
                description = json.optInt("route_street_size");
                if (description < 3145728) {
                    description = 3145728;
                }

                routeDb = new File(routePath + "/r_db");
                internalRequiredTotal = (int) ((long) internalRequiredTotal + (long) description - FileUtils.sizeOf(routeDb));
            }

            // Extras are budgeted at a flat 1 MiB of external space.
            if (!file.extrasReady) {
                externalRequiredTotal = externalRequiredTotal + 1048576;
            }

            if (!file.mapReady) {
                externalRequiredTotal = externalRequiredTotal + CursorUtils.assetSize(context, "data/map");
            }

            if (!file.picturesReady) {
                externalRequiredTotal = externalRequiredTotal + CursorUtils.assetSize(context, "data/pictures");
            }

            // Both totals get 1 MiB of headroom and are then doubled, so the check covers about
            // twice the content. Example: only metro routes missing, route_metro_size 1000000 and
            // no r_db file. The size is raised to 3145728, plus 1048576 gives 4194304, doubled
            // gives 8388608 bytes, and 8 MB is passed to hasInternalSpace.
            externalRequiredTotal += 1048576;
            externalRequiredTotal *= 2;
            internalRequiredTotal += 1048576;
            internalRequiredTotal *= 2;
            String message;
            // The branches are tried in order: both totals positive, then internal only, then
            // external only. The first branch whose totals fit returns "" and skips the others.
            if (externalRequiredTotal > 0 && internalRequiredTotal > 0) {
                // The space checks take whole megabytes, because integer division drops any
                // remainder below 1 MiB.
                if (CursorUtils.hasExternalSpace(externalRequiredTotal / 1048576L) && CursorUtils.hasInternalSpace(internalRequiredTotal / 1048576L))
                    return "";

                // Free space is fetched only once a check has failed and is converted to MB for
                // the message arguments.
                long internalAvailable = CursorUtils.internalFreeSpace() / 1048576L;
                long externalAvailable = CursorUtils.externalFreeSpace() / 1048576L;
                // This format string takes four numbers, internal required and available followed
                // by external required and available, then the contact string.
                message = context.getString(R.string.For_100_POURCENT__offline_access__please_ensure_that_you_have_enough_space_available_on_your_device___Internal_storage_required_tow_points__decimalValue__Mb__decimalValue__Mb_available__External_storage_required_tow_points__decimalValue__Mb__decimalValue__Mb_available__If_this_message_persists__please_contact_us_at_STRING__,
                        internalRequiredTotal / 1024 / 1024,
                        internalAvailable,
                        externalRequiredTotal / 1024 / 1024,
                        externalAvailable,
                        "support@guides.example");
                return message;
            }

            // Reached when the external total is not positive. Only the internal requirement is
            // checked and reported.
            if (internalRequiredTotal > 0) {
                if (CursorUtils.hasInternalSpace(internalRequiredTotal / 1048576L)) {
                    return "";
                }

                long internalAvailable = CursorUtils.internalFreeSpace() / 1048576L;
                message = context.getString(R.string.For_100_POURCENT__offline_access__please_ensure_that_you_have_enough_space_available_on_your_device___Internal_storage_required_tow_points__decimalValue__Mb__decimalValue__Mb_available__If_this_message_persists__please_contact_us_at_STRING__,
                        internalRequiredTotal / 1024 / 1024,
                        internalAvailable,
                        "support@guides.example");
                return message;
            }

            // Reached when the internal total is not positive. Only the external requirement is
            // checked and reported.
            if (externalRequiredTotal > 0) {
                if (CursorUtils.hasExternalSpace(externalRequiredTotal / 1048576L)) {
                    return "";
                }

                long externalAvailable = CursorUtils.externalFreeSpace() / 1048576L;
                message = context.getString(R.string.For_100_POURCENT__offline_access__please_ensure_that_you_have_enough_space_available_on_your_device___External_storage_required_tow_points__decimalValue__Mb__decimalValue__Mb_available___If_this_message_persists__please_contact_us_at_STRING__,
                        externalRequiredTotal / 1024 / 1024,
                        externalAvailable,
                        "support@guides.example");
                return message;
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }

        // Null tells the caller there was nothing to check or the estimate failed; it differs from
        // "", which means the space is sufficient.
        return null;
    }
    /**
     * Marks a trip package as installed once its data is ready and records the app version code
     * for the package and for the app.
     */
    public static boolean installTripData(String skpkg, Context context) {
        new Tracer();
        try {
            DatabaseHelper database = DatabaseHelper.getInstance(context);
            // Returns false without marking anything when the trip data is not ready yet.
            if (!ToastUtils.isTripDataReady(skpkg, context)) {
                return false;
            }
            // Ghost cities are marked installed right away, which skips region bounds and guide
            // language setup.
            if (GuideQueries.isGhostCity(skpkg)) {
                AppPreferences settings = AppPreferences.getInstance(context);
                AppSession.init(context);
                settings.putSecureBoolean(AppSession.installedKey(skpkg), true);
                AppPreferences.saveAppVersionCode(skpkg, context);
                AppPreferences.saveAppVersionCode(context);
                return true;
            }
            // Region bounds and the guide language are loaded from the database before the package
            // is marked installed. A failure here returns false, so the installed flag is not set.
            RegionBounds.loadCurrent(database);
            AppPreferences.initGuideLanguage(database, context);
        } catch (Exception e) {
            ErrorLogger.log(e, false);
            return false;
        }

        // Once setup has succeeded the method returns true, even if saving the flag or the version
        // codes throws; that exception is only logged.
        try {
            AppPreferences settings = AppPreferences.getInstance(context);
            AppSession.init(context);
            settings.putSecureBoolean(AppSession.installedKey(skpkg), true);
            AppPreferences.saveAppVersionCode(skpkg, context);
            AppPreferences.saveAppVersionCode(context);
            return true;
        } catch (Exception e) {
            ErrorLogger.log(e, false);
            return true;
        }
    }


    /**
     * Moves the user data of a guide's legacy POI database into the current one, then deletes the legacy file.
     */
    public static boolean cleanPoiDatabase(String skpkg, Context context) {
        // Returns true when the legacy file is absent or the migration runs. Errors inside the
        // migration are logged and do not change the result; false comes only from an exception
        // outside it.
        new Tracer();
        try {
            // The legacy file name is built from the guide package and the fixed schema suffix
            // "_5", and it must match databaseName below.
            File file = new File(FileStorage.getInstance(context).databaseDir + "/poi_db_" + skpkg + "_5");
            if (file.exists()) {
                PoiDatabase pondatabase = null;
                try {
                    String version = "5";
                    String databaseName = "poi_db_" + skpkg + "_" + version;
                    if (databaseName.startsWith("poi_db_") && databaseName.endsWith("_" + version) && !databaseName.contains("main")) {
                        pondatabase = new PoiDatabase(context, databaseName);

                        // Remove template trips, their visits and the trip infos
                        try {
                            // The shared values holder is cleared before use, because the later
                            // update reads every entry in it.
                            pondatabase.values.clear();
                            // Visits of template trips are deleted before the trips themselves.
                            // The subquery finds template trips through ztrip, so deleting the
                            // trips first would leave their visits behind.
                            pondatabase.source.delete("ZVISIT", "ztrip in (select z_pk from ztrip where ZISTEMPLATE=1)", null);
                            pondatabase.source.delete("ztrip", "ZISTEMPLATE=1", null);
                            pondatabase.source.delete("ZTRIPINFO", null, null);

                            // After template visits are gone, attractions flagged as used in a
                            // trip but with no remaining visit have the flag reset to 0.
                            pondatabase.values.put("ZUSEDINTRIP", 0);
                            pondatabase.source.update("ZATTRACTION", "ZUSEDINTRIP=1 and z_pk not in (select zattraction from ZVISIT)", pondatabase.values);
                        } catch (Throwable t) {
                            // Cleanup errors are logged only, so the copies below still run on an
                            // uncleaned source.
                            ErrorLogger.log(t, false);
                        }
                        // The source and target column arrays are paired by position. For example,
                        // ZSUBJECT.ZIDMTRIP fills ZSUBJECT, and zattraction.ZNAME appears twice so
                        // that it fills both ZNAME and ZNAME_NFD. Adding a column means adding it
                        // at the same index in both arrays.
                        pondatabase.copyTable("ZATTRACTION", "ZPOI", "left join zsubject on zsubject.z_pk=zattraction.zsubject",
                                new String[]{"zattraction.ZALREADYSUGGESTED",
                                        "zattraction.ZFAVORITE",
                                        "zattraction.ZFEATURED",
                                        "zattraction.ZIDMTRIP",
                                        "zattraction.ZIDSHARE",
                                        "zattraction.ZISPRIVATE",
                                        "zattraction.ZMANUALLYDELETEDFROMTRIP",
                                        "zattraction.ZUSEDINTRIP",
                                        "zattraction.ZUSERID",
                                        "zattraction.ZCATEGORY",
                                        "zattraction.ZCITY",
                                        "zattraction.ZCITYAREA",
                                        "ZSUBJECT.ZIDMTRIP",
                                        "zattraction.ZVISITED",
                                        "zattraction.ZCREATEDAT",
                                        "zattraction.ZUSERRATING",
                                        "zattraction.ZLATITUDE",
                                        "zattraction.ZLONGITUDE",
                                        "zattraction.ZSHAREDAT",
                                        "zattraction.ZUPDATEDAT",
                                        "zattraction.ZADDRESS",
                                        "zattraction.ZEMAIL",
                                        "zattraction.ZFAX",
                                        "zattraction.ZHOMEPAGE",
                                        "zattraction.ZHOUSENO",
                                        "zattraction.ZIDLOCAL",
                                        "zattraction.ZMUNICIPALITY",
                                        "zattraction.ZNAME",
                                        "zattraction.ZPHONE",
                                        "zattraction.ZPICTURE",
                                        "zattraction.ZSTREET",
                                        "zattraction.ZZIP",
                                        "zattraction.ZSINLAT",
                                        "zattraction.ZSINLON",
                                        "zattraction.ZCOSLAT",
                                        "zattraction.ZCOSLON",
                                        "zattraction.ZNAME"},
                                new String[]{"ZALREADYSUGGESTED", "ZFAVORITE", "ZFEATURED", "ZIDMTRIP", "ZIDSHARE", "ZISPRIVATE", "ZMANUALLYDELETEDFROMTRIP", "ZUSEDINTRIP", "ZUSERID", "ZCATEGORY", "ZCITY", "ZCITYAREA", "ZSUBJECT", "ZVISITED", "ZCREATEDAT", "ZUSERRATING", "ZLATITUDE", "ZLONGITUDE", "ZSHAREDAT", "ZUPDATEDAT", "ZADDRESS", "ZEMAIL", "ZFAX", "ZHOMEPAGE", "ZHOUSENO", "ZIDLOCAL", "ZMUNICIPALITY", "ZNAME", "ZPHONE", "ZPICTURE", "ZSTREET", "ZZIP", "ZSINLAT", "ZSINLON", "ZCOSLAT", "ZCOSLON", "ZNAME_NFD"},
                                "ZATTRACTION.zidmtrip=0 and ZATTRACTION.zidshare is null AND ZATTRACTION.zname not like 'City Center'");

                        // This copies POIs with zidmtrip 0, excluding those named like 'City
                        // Center', which matches the filter used on ZATTRACTION above.
                        pondatabase.copyPois("zidmtrip=0 AND zname not like 'City Center'");
                        // Each review carries its attraction's ZIDMTRIP and ZIDSHARE into ZPOI and
                        // ZPOIIDSHARE, so the review stays linked to its POI after the move.
                        pondatabase.copyTable("ZREVIEW", "ZREVIEW", "left join zattraction on zattraction.z_pk=zreview.ZATTRACTION",
                                new String[]{"ZREVIEW.ZALREADYSUGGESTED",
                                        "ZREVIEW.ZIDSHARE",
                                        "ZREVIEW. ZUSERID",
                                        "ZATTRACTION.ZIDMTRIP",
                                        "ZATTRACTION.ZIDSHARE",
                                        "ZREVIEW. ZCREATEDAT",
                                        "ZREVIEW. ZRATING",
                                        "ZREVIEW.ZSHAREDAT",
                                        "ZREVIEW.ZUPDATEDAT",
                                        "ZREVIEW.ZIDLOCAL",
                                        "ZREVIEW.ZLANGUAGE",
                                        "ZREVIEW.ZNAME",
                                        "ZREVIEW.ZTEXT"},
                                new String[]{"ZALREADYSUGGESTED", "ZIDSHARE", "ZUSERID", "ZPOI", "ZPOIIDSHARE", "ZCREATEDAT", "ZRATING", "ZSHAREDAT", "ZUPDATEDAT", "ZIDLOCAL", "ZLANGUAGE", "ZNAME", "ZTEXT"},
                                "ZREVIEW.zidmtrip=0 or ZREVIEW.zidmtrip is null");

                        // Only trips that are neither shared nor templates are copied; each one
                        // takes a non-null ZGUIDE.ZIDMTRIP from the joined guide rows.
                        pondatabase.copyTable("ztrip", "ztrip", "left join zguide on zguide.zidmtrip not null ",
                                new String[]{"ztrip.ZCURRENTDAYNUMBER",
                                        "ztrip.ZCURRENTPERIOD",
                                        "ztrip.ZDURATION",
                                        "ztrip.ZENDONAFTERNOON",
                                        "ztrip.ZIDSHARE",
                                        "ztrip.ZISACTIVE",
                                        "ztrip.ZISMAIN",
                                        "ztrip.ZSHAREINCLUDENOTES",
                                        "ztrip.ZSHAREINCLUDEPICTURES",
                                        "ztrip.ZSHOULDPUBLISH",
                                        "ztrip.ZSHOULDSHARE",
                                        "ztrip.ZSTARTONMORNING",
                                        "ztrip.ZUSERID",
                                        "ztrip.ZCREATEDAT",
                                        "ztrip.ZENDDATE",
                                        "ztrip.ZSHAREDAT",
                                        "ztrip.ZSTARTDATE",
                                        "ztrip.ZUPDATEDAT",
                                        "ztrip.ZIDLOCAL",
                                        "ztrip.ZNAME",
                                        "ztrip.ZWEBPAGE",
                                        "ZGUIDE.ZIDMTRIP"},
                                new String[]{"ZCURRENTDAYNUMBER", "ZCURRENTPERIOD", "ZDURATION", "ZENDONAFTERNOON", "ZIDSHARE", "ZISACTIVE", "ZISMAIN", "ZSHAREINCLUDENOTES", "ZSHAREINCLUDEPICTURES", "ZSHOULDPUBLISH", "ZSHOULDSHARE", "ZSTARTONMORNING", "ZUSERID", "ZCREATEDAT", "ZENDDATE", "ZSHAREDAT", "ZSTARTDATE", "ZUPDATEDAT", "ZIDLOCAL", "ZNAME", "ZWEBPAGE", "ZGUIDE"},
                                "(ztrip.zidshare<1 or ztrip.zidshare is null ) and (ztrip.ZISTEMPLATE=0 or ztrip.ZISTEMPLATE is null)");
                        // Visits are called with no filter argument. They take the POI ids from
                        // the joined attraction and keep the trip ids under the aliases
                        // ztrip_zidshare and ztrip_zidlocal, which appear in both column arrays.
                        pondatabase.copyTable("zvisit", "zvisit", "left join zattraction on zattraction.z_pk=zvisit.ZATTRACTION left join ztrip on ztrip.z_pk=zvisit.ztrip ",
                                new String[]{"zvisit.ZDAYNUMBER",
                                        "zvisit.ZORDERINPERIOD",
                                        "zvisit.ZVISIT_DURATION",
                                        "ZATTRACTION.zidmtrip",
                                        "ZATTRACTION.zidlocal",
                                        "ZATTRACTION.zidshare",
                                        "zvisit.ZPERIODTYPE",
                                        "zvisit.ZCREATEDAT",
                                        "zvisit.ZUPDATEDAT",
                                        "zvisit.ZCOMMENTS",
                                        "zvisit.ZRESERVATION_CODE",
                                        "zvisit.ZSTART_TIME",
                                        "zvisit.ZTYPE_OF_ROOM"
                                        , "ztrip.zidshare as ztrip_zidshare",
                                        "ztrip.zidlocal  as ztrip_zidlocal"},
                                new String[]{"ZDAYNUMBER", "ZORDERINPERIOD", "ZVISIT_DURATION", "ZPOI", "ZPOIIDLOCAL", "ZPOIIDSHARE", "ZPERIODTYPE", "ZCREATEDAT", "ZUPDATEDAT", "ZCOMMENTS", "ZRESERVATION_CODE", "ZSTART_TIME", "ZTYPE_OF_ROOM", "ztrip.zidshare as ztrip_zidshare", "ztrip.zidlocal  as ztrip_zidlocal"});
                        // Only unshared ratings are copied, each taking the attraction's zidmtrip
                        // as ZPOI.
                        pondatabase.copyTable("ZUSERRATING", "ZUSERRATING", "left join zattraction on zattraction.z_pk=ZUSERRATING.ZATTRACTION ",
                                new String[]{"ZUSERRATING.ZALREADYSUGGESTED",
                                        "ZUSERRATING.ZIDSHARE",
                                        "ZUSERRATING.ZRATING",
                                        "ZUSERRATING.ZUSERID",
                                        "zattraction.zidmtrip",
                                        "ZUSERRATING.ZCREATEDAT",
                                        "ZUSERRATING.ZSHAREDAT",
                                        "ZUSERRATING.ZUPDATEDAT",
                                        "ZUSERRATING.ZIDLOCAL"},
                                new String[]{"ZALREADYSUGGESTED", "ZIDSHARE", "ZRATING", "ZUSERID", "ZPOI", "ZCREATEDAT", "ZSHAREDAT", "ZUPDATEDAT", "ZIDLOCAL"},
                                "ZUSERRATING.ZIDSHARE=0  or ZUSERRATING.ZIDSHARE is null");
                        // Each description takes all three attraction ids, so it can be matched to
                        // its POI by zidmtrip, zidshare or zidlocal.
                        pondatabase.copyTable("ZDESCRIPTION", "ZDESCRIPTION", "left join zattraction on zattraction.z_pk=ZDESCRIPTION.ZATTRACTION ",
                                new String[]{"ZDESCRIPTION.ZIDSHARE",
                                        "ZATTRACTION.ZIDMTRIP",
                                        "ZATTRACTION.ZIDSHARE",
                                        "ZATTRACTION.ZIDLOCAL",
                                        "ZDESCRIPTION.ZCREATEDAT",
                                        "ZDESCRIPTION.ZUPDATEDAT",
                                        "ZDESCRIPTION.ZEXTERNALLINK",
                                        "ZDESCRIPTION.ZLANGUAGE",
                                        "ZDESCRIPTION.ZSUBJECT",
                                        "ZDESCRIPTION.ZTEXTHTML"},
                                new String[]{"ZIDSHARE", "ZPOI", "ZPOIIDSHARE", "ZPOIIDLOCAL", "ZCREATEDAT", "ZUPDATEDAT", "ZEXTERNALLINK", "ZLANGUAGE", "ZSUBJECT", "ZTEXTHTML"},
                                "ZDESCRIPTION.zidmtrip=0 or ZDESCRIPTION.zidmtrip is null");

                        // Carry the favorite flags over to the new POI table
                        Cursor cursor = null;
                        try {
                            // group_concat returns one row of three comma-separated id lists,
                            // taken from favorite attractions that have at least one id. Local ids
                            // are wrapped in single quotes so the list works inside an SQL IN
                            // clause.
                            String select = "select group_concat(zidmtrip,\",\") ,group_concat(zidshare,\",\"),group_concat(\"'\"||  zidlocal||\"'\",\",\")  from zattraction where zfavorite=1 and (zidmtrip>0 or zidshare>0 or ifnull(zidlocal,'')!='' )  ";
                            cursor = pondatabase.source.rawQuery(select, null);
                            if (cursor != null) {
                                if (cursor.moveToFirst()) {
                                    // The lists are read from the source database but the update
                                    // runs on the target. Example: zidmtrip 12 and 40 and local id
                                    // abc give "zidmtrip>0 and zidmtrip in (12,40) or
                                    // ifnull(zidlocal,'')!='' and zidlocal in ('abc')". Because
                                    // AND binds tighter than OR, each pair of tests forms its own
                                    // group.
                                    String query = "update zpoi set zfavorite=1 where ";
                                    boolean added = false;
                                    if (!StringUtils.isEmpty(cursor.getString(0))) {
                                        query = query + " zidmtrip>0 and zidmtrip in (" + cursor.getString(0) + ") ";
                                        added = true;
                                    }


                                    if (!StringUtils.isEmpty(cursor.getString(1))) {
                                        if (added) {
                                            query = query + " or ";
                                        }
                                        added = true;
                                        query = query + " zidshare>0 and zidshare in (" + cursor.getString(1) + ") ";
                                    }

                                    if (!StringUtils.isEmpty(cursor.getString(2))) {
                                        if (added) {
                                            query = query + " or ";
                                        }
                                        added = true;
                                        query = query + " ifnull(zidlocal,'')!='' and zidlocal in (" + cursor.getString(2) + ") ";
                                    }

                                    // The added flag stops the query from running with an empty
                                    // WHERE clause when no list has ids.
                                    if (added) {
                                        pondatabase.target.execSQL(query);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            ErrorLogger.log(e, false);
                        } finally {
                            CursorUtils.close(cursor);
                        }

                        // Carry the visited flags over to the new POI table
                        cursor = null;
                        try {
                            // Built the same way as the favorites update, but driven by zvisited=1
                            // and setting zvisited on the target POIs.
                            String select = "select group_concat(zidmtrip,\",\") ,group_concat(zidshare,\",\"),group_concat(\"'\"||  zidlocal||\"'\",\",\")  from zattraction where zvisited=1 and (zidmtrip>0 or zidshare>0 or ifnull(zidlocal,'')!='' )  ";
                            cursor = pondatabase.source.rawQuery(select, null);
                            if (cursor != null) {
                                if (cursor.moveToFirst()) {
                                    String query = "update zpoi set zvisited=1 where ";
                                    boolean added = false;
                                    if (!StringUtils.isEmpty(cursor.getString(0))) {
                                        query = query + " zidmtrip>0 and zidmtrip in (" + cursor.getString(0) + ") ";
                                        added = true;
                                    }


                                    if (!StringUtils.isEmpty(cursor.getString(1))) {
                                        if (added) {
                                            query = query + " or ";
                                        }

                                        added = true;
                                        query = query + " zidshare>0 and zidshare in (" + cursor.getString(1) + ") ";
                                    }

                                    if (!StringUtils.isEmpty(cursor.getString(2))) {
                                        if (added) {
                                            query = query + " or ";
                                        }

                                        added = true;
                                        query = query + " ifnull(zidlocal,'')!='' and zidlocal in (" + cursor.getString(2) + ") ";
                                    }

                                    if (added) {
                                        pondatabase.target.execSQL(query);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            ErrorLogger.log(e, false);
                        } finally {
                            CursorUtils.close(cursor);
                        }

                        // This must run after the zvisit copy, because it marks target POIs by
                        // matching any of their three ids against the copied visits in the target
                        // zvisit table.
                        String ZUSEDINTRIP = "update zpoi set ZUSEDINTRIP=1 where zidmtrip>0 and zidmtrip in (select zpoi from zvisit) or zidshare>0 and zidshare in (select zpoiidshare from zvisit) or ifnull(zidlocal,'')!='' and zidlocal in (select zpoiidlocal from zvisit) ";
                        pondatabase.target.execSQL(ZUSEDINTRIP);
                        FileStorage storage = FileStorage.getInstance(context);
                        // Pictures stored under the guide's folder, with the guide name from the
                        // legacy database in lower case, are copied into the shared pictures
                        // directory and then deleted from the old place.
                        String string = pondatabase.getGuideName();
                        String destinationFolder = storage.guidesDir + "/" + string.toLowerCase();
                        File source = new File(destinationFolder + "/data/pictures");
                        File dest = new File(FileStorage.getInstance(context).picturesDir());
                        FileUtils.copy(source, dest);
                        FileUtils.delete(source);

                        // The legacy database file is deleted only after every copy step above has
                        // run without throwing.
                        File dbFile = new File(FileStorage.getInstance(context).databaseDir + "/" + databaseName);
                        dbFile.delete();
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e, false);
                } finally {
                    if (pondatabase != null) {
                        // The legacy database is closed here whether or not the migration failed,
                        // before the file is deleted below.
                        pondatabase.close();
                    }
                }
            }

            try {
                // The legacy file is deleted even when the migration threw.
                file.delete();
            } catch (Exception e) {
                ErrorLogger.log(e, false);
            }
            return true;
        } catch (Exception e) {
            ErrorLogger.log(e, false);
            return false;
        }
    }
    /**
     * Returns true without copying when the guide needs no pictures. Otherwise the picture asset
     * is copied into the pictures directory as pictures.zip and unzipped there.
     */
    public static boolean installPictures(String skpkg, boolean installAll, CancelToken cancelT, OfflineState file, Context context) {
        new Tracer();
        boolean copied;
        boolean unzipped;
        try {
            if (!ToastUtils.needsPictures(skpkg, context)) {
                return true;
            }

            String picturesDir = FileStorage.getInstance(context).picturesDir();
            // installAll chooses the "data/pictures_pre" asset instead of "data/pictures".
            copied = CursorUtils.copy(context.getAssets().open(installAll ? "data/pictures_pre" : "data/pictures"), picturesDir + "/pictures.zip");
            unzipped = FileUtils.unzip(picturesDir + "/pictures.zip", picturesDir, cancelT, file);
        } catch (Exception e) {
            ErrorLogger.log(e, false);
            return false;
        }
        // Success needs both the copy and the unzip to have succeeded.
        return unzipped & copied;
    }
    /**
     * Copies the map asset to map.zip in the map directory, unzips it there and deletes the zip.
     * It returns true only when both the copy and the unzip succeeded.
     */
    public static boolean installMapData(CancelToken cancelT, OfflineState file, Context context) {
        new Tracer();

        try {
            String mapDir = FileStorage.getInstance(context).mapDir();
            boolean copied = CursorUtils.copy(context.getAssets().open("data/map"), mapDir + "/map.zip");
            boolean unzipped = FileUtils.unzip(mapDir + "/map.zip", mapDir, cancelT, file);
            copied &= unzipped;
            (new File(mapDir + "/map.zip")).delete();
            return copied;
        } catch (Exception e) {
            ErrorLogger.log(e, true);
            return false;
        }
    }

    /**
     * Looks up the region package for a guide package through RegionBounds; an exception yields
     * "".
     */
    public static String getOsmData(String skpkg, Context context) {
        try {
            String result = "";
            if (StringUtils.isEmpty(result)) {
                result = RegionBounds.getPackageBySku(skpkg, DatabaseHelper.getInstance(context));
            }

            return result;
        } catch (Exception e) {
            ErrorLogger.log(e, false);
            return "";
        }
    }

    /**
     * Downloads the pictures and graphics that the database lists as unsynced and not already on
     * disk, then queues one pending media record per download item. It returns false when the
     * device goes offline or the token is cancelled.
     */
    public static boolean syncMediaFiles(final OfflineState file, final CancelToken cancelT, Context context) {
        new Tracer();
        final DatabaseHelper database = DatabaseHelper.getInstance(context);

        // try-with-resources closes the cursor on every return path, and skips the close when the
        // cursor is null.
        try (Cursor path = Picture.getUnsyncedItems(file.guideId, file.liteMode, database)) {
            int count;
            if (path != null) {
                count = path.getCount();
            } else {
                // A null cursor gives a count of 1, which only affects the timer threshold; the
                // loop itself does not run.
                count = 1;
            }

            long startTime = System.currentTimeMillis();
            FileStorage storage = FileStorage.getInstance(context);
            String picturesDir = storage.picturesDir() + "/";
            String graphicsDir = storage.graphicsDir() + "/";
            File picturesFolder = new File(picturesDir);
            File graphicsFolder = new File(graphicsDir);
            // Both folders are created first, so listing them gives the file names already
            // present.
            picturesFolder.mkdirs();
            graphicsFolder.mkdirs();
            // Collections.binarySearch needs the list sorted in the same order as the comparator
            // it is given, which is NameComparator here.
            List pictures = Arrays.asList(picturesFolder.list());
            Collections.sort(pictures);
            List graphics = Arrays.asList(graphicsFolder.list());
            Collections.sort(graphics);
            NameComparator comparator = NameComparator.INSTANCE;
            long elapsed = 0L;

            // Cancellation is checked before each row and again after it, so at most one row is
            // handled after a cancel.
            while (path != null && path.moveToNext() && cancelT.isActive()) {
                try {
                    // Each row checks connectivity and returns false as soon as the device is
                    // offline, leaving the remaining rows unsynced.
                    if (!CursorUtils.isOnline(context)) {
                        return false;
                    }

                    // Cursor columns are read as 0 type, 1 file name, 2 row id and, for pictures
                    // only, 3 base URL.
                    final String type = path.getString(0);
                    final String name = path.getString(1);
                    final int id = path.getInt(2);
                    if ("picture".equalsIgnoreCase(type)) {
                        if (Collections.binarySearch(pictures, name, comparator) < 0) {
                            String url = StringUtils.join(path.getString(3), FormatLocales.picturePath(id, name));
                            String target = picturesDir + name;
                            // The download runs asynchronously. Any response marks the row synced,
                            // while a failure leaves it unsynced for a later run.
                            Downloader.download(url, target, context, new Callback() {
                                @Override
                                public final void onResponse(Call call, Response response) throws IOException {
                                    Picture.markSynced("picture", id, database);
                                }

                                @Override
                                public final void onFailure(Call call, IOException e) {
                                }
                            });
                        } else {
                            // A file already on disk is marked synced without downloading it
                            // again.
                            Picture.markSynced("picture", id, database);
                        }
                    } else if ("graphic".equalsIgnoreCase(type)) {
                        if (Collections.binarySearch(graphics, name, comparator) < 0) {
                            // Graphic URLs come from ImageResolver, not from the cursor.
                            String url = ImageResolver.resolve(name, "graphics", context);
                            String target = graphicsDir + name;
                            Downloader.download(url, target, context, new Callback() {
                                @Override
                                public final void onResponse(Call call, Response response) throws IOException {
                                    Picture.markSynced("graphic", id, database);
                                }

                                @Override
                                public final void onFailure(Call call, IOException e) {
                                }
                            });
                        } else {
                            Picture.markSynced("graphic", id, database);
                        }
                    }
                } catch (Exception e) {
                    // A failing row is logged and skipped, so the loop moves on to the next row.
                    ErrorLogger.log(e, false);
                }

                if (!cancelT.isActive()) {
                    return false;
                }

                // Restart the timer at an interval that grows with the number of rows
                if (elapsed >= 300 * (count > 1000 ? count / 1000 : 1)) {
                    startTime = System.currentTimeMillis();
                    path.getPosition();
                }

                elapsed = System.currentTimeMillis() - startTime;
            }

            if (!cancelT.isActive()) {
                return false;
            }

            try {
                // Every record in this batch shares one timestamp, shifted by DateUtils.
                long timestamp = DateUtils.shiftByOffset(System.currentTimeMillis(), false);
                DaoFactory factory = DaoFactory.getInstance(context);
                String guideId = file.guideId;
                Iterator itr = Picture.getDownloadItems(DatabaseHelper.getInstance(factory.getBaseDao().context), guideId).iterator();
                while(true) {
                    if (!itr.hasNext()) {
                        // flush runs only after every item has been saved.
                        factory.flush();
                        return true;
                    }

                    DownloadItem ref = (DownloadItem) itr.next();
                    // Each new record starts with an empty path, done false and status -1, typed
                    // "poi_pictures" for this guide.
                    MediaRecord record = new MediaRecord();
                    record.createdAt = timestamp;
                    record.path = "";
                    record.done = false;
                    record.status = -1;
                    record.itemId = ref.id;
                    record.type = "poi_pictures";
                    record.guideId = file.guideId;
                    factory.save(record);
                }
            } catch (Exception e) {
                ErrorLogger.log(e, false);
                // Errors while queuing records are logged and still return true, because the
                // downloads above have already been handled.
                return true;
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
        return true;
    }
    /**
     * Only sets the package's installed flag; false means writing the flag threw.
     */
    public static boolean selectTrip(String skpkg, Context context) {
        try {
            AppPreferences settings = AppPreferences.getInstance(context);
            AppSession.init(context);
            settings.putSecureBoolean(AppSession.installedKey(skpkg), true);
            return true;
        } catch (Exception e) {
            ErrorLogger.log(e, false);
            return false;
        }
    }

    /**
     * Installs metro routes for each city sku tied to the guide. The asset "data/raw/me_<sku>" is
     * copied to r_<sku>.zip in the guide city's raw directory, unzipped into that sku's route
     * directory and then recorded with saveMetroRoutes.
     */
    public static boolean installMetroRoutes(String skpkg, OfflineState file, CancelToken cancelT, Context context) {
        new Tracer();
        Cursor cursor = null;
        boolean result = true;
        try {
            try {
                DatabaseHelper database = DatabaseHelper.getInstance(context);
                String citySku = CityQueries.findSkuByGuide(database, skpkg);
                String rawDir = FileStorage.getInstance(context).rawDir(citySku);
                cursor = CityQueries.queryCitySkus(database, skpkg);

                while (cursor != null && cursor.moveToNext()) {
                    String sku = cursor.getString(0);
                    // With &= all three steps still run for a sku after an earlier step failed,
                    // and the result stays false from then on.
                    result &= CursorUtils.copy(context.getAssets().open("data/raw/me_".concat(String.valueOf(sku))), rawDir + "/r_" + sku + ".zip");
                    result &= FileUtils.unzip(rawDir + "/r_" + sku + ".zip", FileStorage.getInstance(context).routeDir(sku), cancelT, file);
                    result &= ToastUtils.saveMetroRoutes(sku, context);
                }
            } catch (Exception e) {
                // An exception stops the remaining skus, but the result built so far is still
                // returned.
                ErrorLogger.log(e, true);
            } finally {
                CursorUtils.close(cursor);
            }
            return result;
        } catch (Exception e) {
            ErrorLogger.log(e, false);
            return false;
        }
    }

    /**
     * Works like installMetroRoutes but uses the "data/raw/st_" assets and saveStreetRoutes, and
     * takes its arguments in a different order.
     */
    public static boolean installStreetRoutes(String skpkg, Context context, CancelToken cancelT, OfflineState file) {
        new Tracer();
        boolean result = true;

        try {
            FileStorage storage = FileStorage.getInstance(context);
            Cursor cursor = null;
            try {
                DatabaseHelper database = DatabaseHelper.getInstance(context);
                String citySku = CityQueries.findSkuByGuide(database, skpkg);
                cursor = CityQueries.queryCitySkus(database, skpkg);

                while (cursor != null && cursor.moveToNext()) {
                    String sku = cursor.getString(0);
                    // Each zip goes into the raw directory of the guide's city, while the unzipped
                    // files go to the route directory of the row's own sku.
                    String rawDir = storage.rawDir(citySku);
                    result &= CursorUtils.copy(context.getAssets().open("data/raw/st_".concat(String.valueOf(sku))), rawDir + "/r_" + sku + ".zip");
                    result &= FileUtils.unzip(rawDir + "/r_" + sku + ".zip", storage.routeDir(sku), cancelT, file);
                    result &= ToastUtils.saveStreetRoutes(sku, context);
                }
            } catch (Exception e) {
                ErrorLogger.log(e, false);
            } finally {
                CursorUtils.close(cursor);
            }
            return result;
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }

        return false;
    }

    /**
     * Computes the download status in a background task and starts a download when any part is
     * missing; value is passed on as the trip id.
     */
    public static void runAsyncCheck(final int value, final int set, final String guideID, final BaseParseActivity profile) {

        TaskRunner.execute(new BackgroundTask() {
            @Override
            public final Object compute() throws Exception {
                // This calls computeDownloadStatus with idx, back and ato all false.
                return OfflineManager.computeDownloadStatus(guideID, false, value, false, false, profile.getApplicationContext());
            }

            @Override
            public final void onResult(Object object) {
                OfflineState state = (OfflineState) object;
                // No download starts if the activity is finishing, the status is null or a
                // download is already running.
                if (!profile.isFinishing()) {
                    if (state != null) {
                        if (!state.isRunning()) {
                            // All nine flags must be true; any one false part restarts the whole
                            // download service for the guide.
                            boolean hasAllComponents = state.guideReady && state.streetRoutesReady && state.metroRoutesReady && state.picturesReady && state.mapReady && state.extrasReady && state.checked && state.mediaSynced && state.upToDate;
                            if (!hasAllComponents) {
                                OfflineManager.startDownloadService(guideID, false, value, false, profile);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Builds an OfflineState whose flags say which offline parts are ready. Any exception is
     * logged and the partly filled state is still returned.
     */
    public static OfflineState computeDownloadStatus(String guideID, boolean idx, int tripID, boolean back, boolean ato, Context context) {
        new Tracer();

        OfflineState into = new OfflineState(guideID, idx, back, tripID);

        try {
            AppPreferences settings = AppPreferences.getInstance(context);
            DatabaseHelper database = DatabaseHelper.getInstance(context);
            // Ghost guides treat routes, extras and weather as ready and check only the guide, POI
            // pictures and map. They are up to date only when ato is false.
            if (into.isGhost) {
                into.checked = true;
                into.guideReady = GuideQueries.isGuideComplete(into.guideId, false, back, false, database);
                into.metroRoutesReady = true;
                into.streetRoutesReady = true;
                into.picturesReady = Picture.areAllPoiPicturesDownloaded(database, into.guideId);
                into.extrasReady = true;
                into.upToDate = !ato;
                into.weatherReady = true;
                into.mapReady = ToastUtils.isMapInstalled(into.guideId, context);
                // Media counts as synced when the guide and pictures are ready and either the
                // device is offline or nothing is left unsynced.
                into.mediaSynced = into.guideReady && into.picturesReady && (!CursorUtils.isOnline(context) || Picture.hasNoUnsynced(into.guideId, database));
            } else {
                into.versionChanged = AppPreferences.isAppUpdated(context, guideID);
                into.upToDate = true;
                // With an empty guide id and no trip id, only versionChanged and upToDate are set
                // here.
                if (!StringUtils.isEmpty(guideID) || tripID > 0) {
                    FileStorage storage = FileStorage.getInstance(context);
                    if (into.isTrip() && tripID > 0) {
                        try {
                            into.checked = true;
                            // Trips check a fixed guide key and start with every other part marked
                            // ready.
                            into.guideReady = GuideQueries.isGuideComplete("alicante_baleares", true, false, true, database);
                            into.metroRoutesReady = true;
                            into.streetRoutesReady = true;
                            into.extrasReady = true;
                            into.mediaSynced = true;
                            into.picturesReady = true;
                            into.mapReady = true;
                            // mapReady stays true only while each destination has a map, the guide
                            // is ready and RegionBounds knows the destination for this trip. The
                            // loop stops at the first destination that fails; for example, if the
                            // second of three has no map, the third is never checked.
                            Iterator destinations = DestinationQueries.querySkpkgList(tripID, database).iterator();
                            while (destinations.hasNext()) {
                                String destination = (String) destinations.next();
                                boolean mapReady = into.mapReady;
                                boolean hasMap = ToastUtils.hasMap(destination);
                                boolean destinationReady = (hasMap && into.guideReady && RegionBounds.existsDestination(destination, tripID, database));
                                boolean stillReady = mapReady & destinationReady;
                                into.mapReady = stillReady;
                                if (!stillReady) {
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            ErrorLogger.log(e, false);
                        }

                        into.weatherReady = true;
                    } else {
                        into.checked = true;
                        into.upToDate = false;

                        try {
                            into.guideReady = false;
                            String databaseDir = FileStorage.getInstance(context).databaseDir;
                            (new File(databaseDir + "/")).mkdirs();
                            String databaseName = FileStorage.databaseName(context);
                            // Without the main database file the guide counts as not downloaded.
                            // Everything stays not ready except upToDate and the route flags,
                            // which follow idx.
                            if ((new File(databaseDir + "/" + databaseName)).exists()) {
                                into.guideName = GuideQueries.getGuideNameBySku(guideID, database);
                                into.guideReady = ToastUtils.isGuideDownloaded(guideID, database.context);
                                if (into.guideReady) {
                                    // With idx set, or with no connection, the guide counts as up
                                    // to date. Otherwise it is stale once a day has passed since
                                    // the update time.
                                    if (idx || !CursorUtils.isOnline(database.context)) {
                                        into.upToDate = true;
                                    } else {
                                        long userUpdatedAt = GuideQueries.getUserUpdateTimestamp(into.guideId, database);
                                        long now = System.currentTimeMillis();
                                        if (userUpdatedAt > 1L) {
                                            into.upToDate = true;
                                            // A user update time above 1 takes priority over the
                                            // guide's own update time. Example: 30 hours ago gives
                                            // 1.25 days, which is at least 1.0, so upToDate
                                            // becomes false.
                                            if (DateUtils.daysBetween(userUpdatedAt, now) >= 1.0) {
                                                into.upToDate = false;
                                            }
                                        } else {
                                            long updatedAt = GuideQueries.getUpdateTimestamp(database, into.guideId);
                                            into.upToDate = !(DateUtils.daysBetween(updatedAt, now) >= 1.0);
                                        }
                                    }

                                    if (idx) {
                                        into.metroRoutesReady = true;
                                        into.streetRoutesReady = true;
                                    } else {
                                        // The route status array holds street routes at index 0
                                        // and metro routes at index 1.
                                        boolean[] routes = ToastUtils.getRouteStatus(into.guideId, database);
                                        into.metroRoutesReady = routes[1];
                                        into.streetRoutesReady = routes[0];
                                    }

                                    // A guide without any pictures counts as having all its
                                    // pictures ready.
                                    if (Picture.hasPicturesForGuide(database, into.guideId)) {
                                        into.picturesReady = Picture.areAllPoiPicturesDownloaded(database, into.guideId);
                                    } else {
                                        into.picturesReady = true;
                                    }
                                } else {
                                    into.picturesReady = false;
                                    into.upToDate = true;
                                    into.metroRoutesReady = idx;
                                    into.streetRoutesReady = idx;
                                }

                                into.mediaSynced = into.picturesReady && (!CursorUtils.isOnline(context) || Picture.hasNoUnsynced(guideID, database));
                            } else {
                                into.upToDate = true;
                                into.picturesReady = false;
                                into.mediaSynced = false;
                                into.metroRoutesReady = idx;
                                into.streetRoutesReady = idx;
                            }
                        } catch (Exception e) {
                            // A failure here marks both route sets as not ready, but flags already
                            // set are kept.
                            into.metroRoutesReady = false;
                            into.streetRoutesReady = false;
                            ErrorLogger.log(e, false);
                        }

                        into.extrasReady = true;
                        // The map is ready only if the guide is ready and the state is in liteMode
                        // or the map is installed.
                        into.mapReady = into.guideReady && (into.liteMode || ToastUtils.isMapInstalled(into.guideId, context));
                        String language = settings.locale.getLanguage();
                        // Arabic falls back to the English weather cache file.
                        if ("ar".equalsIgnoreCase(language)) {
                            language = "en";
                        }

                        String weatherKey = guideID + "_weather_" + language;
                        String weatherFile = storage.cacheFile(weatherKey);
                        // Weather counts as ready when its cache file exists or when the device is
                        // offline and could not fetch it anyway.
                        into.weatherReady = (new File(weatherFile)).exists() || !CursorUtils.isOnline(context);
                        // Because ?: has the lowest precedence, this reads (!upToDate || ato) ?
                        // false : true. The final value is upToDate && !ato, so ato forces a stale
                        // result.
                        into.upToDate = !into.upToDate || ato ? false : true;
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }

        return into;
    }

}
