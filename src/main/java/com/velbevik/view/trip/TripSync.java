/*
 * Moves trip data between the local database and the remote API in both directions. The import
 * methods take server JSON (one shared trip payload, a user's POIs with their pictures, or a
 * guide's trip list with KML routes, infos and visits) and write it through the Trip, Poi,
 * Picture, TripInfo and TripVisit helpers, with the info and visit inserts wrapped in
 * transactions. The export methods gather user POIs, favorites, visits and deleted objects into
 * JSON, encrypt both a device/guide dictionary and the body, post them as a multipart form field
 * plus a header, and write the returned share ids back into ZPOI. Picture upload is split in two:
 * uploadPictures queues one task per unshared picture on the sync service, and each task later
 * calls uploadPicture. Failures are logged through ErrorLogger and turned into false, -1 or an
 * HTTP code rather than thrown.
 */
package com.velbevik.view.trip;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.SparseIntArray;

import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.velbevik.api.AuthToken;
import com.velbevik.net.Downloader;
import com.velbevik.api.TripApi;
import com.velbevik.config.ApiEndpoints;
import com.velbevik.database.DaoFactory;
import com.velbevik.database.Database;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.database.PictureStore;
import com.velbevik.database.PoiSqlColumns;
import com.velbevik.dao.services.AppSyncIntentService;
import com.velbevik.dao.services.CancelCheck;
import com.velbevik.dao.services.DownloadService;
import com.velbevik.dao.services.SyncControl;
import com.velbevik.guide.GuideQueries;
import com.velbevik.guide.Picture;
import com.velbevik.guide.Poi;
import com.velbevik.guide.Trip;
import com.velbevik.guide.TripInfo;
import com.velbevik.guide.TripPayload;
import com.velbevik.guide.TripVisit;
import com.velbevik.offline.FileStorage;
import com.velbevik.net.ApiClient;
import com.velbevik.offline.response.ApiResponse;
import com.velbevik.io.http.FormField;
import com.velbevik.io.http.HeaderField;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.CryptoUtils;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.DateFormats;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.ImageCallBack;
import com.velbevik.tools.S3Uploader;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.Tracer;
import com.velbevik.util.DateUtils;
import com.runawaytrips.guides.alicante.R;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.TimeZone;

import okhttp3.MultipartBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Synchronisation des données d'itinéraires : import, export...
 */
public final class TripSync {

    /**
     * Writes a shared trip into the database as the active main trip, then inserts its visits.
     * Returns true once everything is stored, or false after logging any exception, in which case
     * whatever was saved before the throw stays.
     */
    public static boolean importTrip(final TripPayload payload, final Database db) {
        try {
            // Starts from the trip found by the payload's share id; every field set below
            // overwrites it before the save.
            Trip trip = Trip.loadByShareId(payload.shareId, db);
            trip.shouldShare = true;
            trip.shouldPublish = true;
            trip.name = payload.name;
            // Both dates go through shiftByOffset with false before storage, the same conversion
            // used for timestamps elsewhere in this class.
            trip.setStartDate(DateUtils.shiftByOffset(payload.startDate.getTime(), false));
            trip.setEndDate(DateUtils.shiftByOffset(payload.endDate.getTime(), false));
            trip.isMain = true;
            trip.isActive = true;
            trip.shareId = payload.shareId;
            trip.userId = payload.userId;
            if (payload.urlPath != null && payload.urlPath.length() > 0) {
                trip.webPage = ApiEndpoints.baseUrl + "/trip/" + payload.urlPath;
            }
            // Main flags are cleared before the save rather than after, so the isMain set on this
            // trip survives whatever the clear resets.
            Trip.clearMainFlags(db);
            Trip.saveTrip(trip, false, true, db);
            int visitCount = payload.visits.length();
            // The local primary key is looked up only after saveTrip, because each visit row is
            // linked to the key the save produced.
            int tripLocalPk = Trip.findPkByShareId(trip.shareId, db);
            // All visits go in under one transaction; a throw inside the loop skips the success
            // mark below, and endTransaction always runs from the finally block.
            db.beginTransaction();
            try {
            for (int i = 0; i < visitCount; i++) {
                JSONObject visitJson = payload.visits.optJSONObject(i);
                // Missing keys come back from optInt as 0, so a visit without user_poi_id is
                // inserted with 0 there. An element that is not an object makes visitJson null,
                // the call throws, and the method returns false with the trip already saved.
                TripVisit.insertSharedVisit(visitJson.optInt("poi_id"), visitJson.optInt("user_poi_id"),
                        visitJson.optInt("day_number"), visitJson.optInt("period_type_id"),
                        visitJson.optInt("order_in_period"), tripLocalPk, db);
            }
            db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            return true;
        } catch (Exception e) {
            ErrorLogger.log(e, false);
            return false;
        }
    }

    /**
     * Saves each user POI from the JSON array together with its pictures, then flushes the DAO
     * layer and starts the download service for the current session's guide and trip.
     */
    public static void importUserPois(final JSONArray poisJson, final SimpleDateFormat dateFormat,
                                      final CancelCheck cancelCheck, final Database db, final Context context) {
        // A null array returns at once, so neither the flush nor the download service start below
        // happens.
        if (poisJson == null) {
            return;
        }
        int poiCount = poisJson.length();
        new Tracer('\0');
        // The cancel check is tested before every POI and every picture; stopping keeps whatever
        // was saved up to that point and still falls through to the flush and the download start.
        for (int i = 0; i < poiCount && cancelCheck.isRunning(); i++) {
            try {
                JSONObject poiJson = poisJson.getJSONObject(i);
                Poi poi = Poi.fromJson(poiJson);
                JSONArray picturesJson = poiJson.optJSONArray("pictures");
                if (picturesJson != null) {
                    // This inner catch covers only the pictures: one bad picture, such as an
                    // unparsable date, abandons the remaining pictures of this POI, yet the POI
                    // itself is still saved below.
                    try {
                        int pictureCount = picturesJson.length();
                        for (int j = 0; j < pictureCount && cancelCheck.isRunning(); j++) {
                            Picture picture = new Picture();
                            JSONObject pictureJson = picturesJson.optJSONObject(j);
                            picture.poiId = pictureJson.optInt("poi_id");
                            picture.poiShareId = pictureJson.optInt("user_poi_id");
                            // The caller supplies the date format; a missing date_picture gives an
                            // empty string, which the parse rejects, landing in the inner catch.
                            picture.date = dateFormat.parse(pictureJson.optString("date_picture"));
                            picture.userId = pictureJson.optInt("user_id");
                            picture.shareId = pictureJson.optInt("id");
                            picture.imageFileName = pictureJson.optString("image_file_name");
                            picture.setLatitude(pictureJson.optDouble("latitude"));
                            picture.setLongitude(pictureJson.optDouble("longitude"));
                            // Position explicite, sinon 1 pour l'image principale
                            picture.position = pictureJson.has("position") ? pictureJson.optInt("position")
                                    : pictureJson.optBoolean("is_main") ? 1 : 0;
                            // Pictures are saved before their POI; the POI is saved only after its
                            // picture loop ends or aborts.
                            Picture.save(picture, false, db);
                        }
                    } catch (Exception e) {
                        ErrorLogger.log(e, false);
                    }
                }
                Poi.save(poi, db);
            } catch (Exception e) {
                ErrorLogger.log(e, false);
            }
        }
        try {
            // Flushes once after the whole loop, and its failure is logged without stopping the
            // session init and download start.
            DaoFactory.getInstance(db.context).flush();
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
        // The session is initialised first because the download start reads guideId, the
        // ghost-city flag and the trip id from it.
        AppSession.init(context);
        DownloadService.start(context, AppSession.guideId, AppSession.isGhostCity(context),
                AppSession.getTripId(context), true, false);
    }

    /**
     * Uploads the user POIs and favorites, then stores the server-assigned share ids. Returns 1
     * when the server answers 200 with a body, the HTTP code otherwise (200 itself when the body
     * is null), or -1 after logging an exception.
     */
    public static int saveFavorites(final Database db, final Context context) {
        try {
            // Entête du dictionnaire
            JSONObject jsonDict = new JSONObject();
            jsonDict.put("device_type", AppPreferences.getInstance(context).deviceInfo);
            jsonDict.put("udid", CursorUtils.getDeviceId(context));
            // Index 1 of the guide info is sent as the SKU and index 0 as the location; with fewer
            // than three entries, or none, both keys are left out.
            Object[] guideInfo = GuideQueries.getSelectedGuideInfo(db);
            if ((guideInfo != null) && (guideInfo.length >= 3)) {
                jsonDict.put("guide_sku", guideInfo[1]);
                jsonDict.put("location", guideInfo[0]);
            }
            jsonDict.put("authentication_token", AuthToken.getToken(context));
            // The key is built from three string resources, and the identical key is rebuilt for
            // the body below, so header and body share one key.
            byte[] dictEncrypted = CryptoUtils.encrypt(jsonDict.toString().getBytes(StandardCharsets.UTF_8),
                            CryptoUtils.buildKey(
                                    context.getString(R.string.LPUOKTYJRTHERGYT_sk),
                                    context.getString(R.string.LPUOKTYJRTHERGYT_em),
                                    context.getString(R.string.LPUOKTYJRTHERGYT_ss)));

            // Paramètre form-data "user_data[data]"
            JSONObject body = new JSONObject();
            // The body carries two arrays: user_pois from Poi.toJsonArray and user_favorites
            // filled by putFavorites.
            body.put("user_pois", Poi.toJsonArray(db));
            putFavorites(body, db);
            byte[] userDataEncrypted = CryptoUtils.encrypt(body.toString().getBytes(StandardCharsets.UTF_8),
                            CryptoUtils.buildKey(
                                    context.getString(R.string.LPUOKTYJRTHERGYT_sk),
                                    context.getString(R.string.LPUOKTYJRTHERGYT_em),
                                    context.getString(R.string.LPUOKTYJRTHERGYT_ss)));

            // Requête
            ApiResponse response =
                    ApiClient.post(ApiEndpoints.baseUrl + "/save_user_favorites",
                            true,
                            new FormField(MultipartBody.Part.createFormData("user_data[data]",
                                    ImageCallBack.encode(userDataEncrypted))),
                            new HeaderField("X-mTrip-Dict", ImageCallBack.encode(dictEncrypted)),
                            context);
            if (response.code == HttpURLConnection.HTTP_OK) {
                final String responseBody = (String) response.data;
                if (responseBody != null) {
                    JSONObject responseResult = new JSONObject(responseBody);
                    JSONObject poiIds = responseResult.optJSONObject("user_poi_ids");
                    if (poiIds != null) {
                        // user_poi_ids maps a local POI id to its new share id. For example
                        // {"abc":42} stamps the ZPOI row whose ZIDLOCAL matches 'abc' with
                        // zidshare 42 and the current shifted time.
                        Iterator<?> keys = poiIds.keys();
                        ContentValues cv = new ContentValues();
                        try {
                            while ( keys.hasNext() ) {
                                String poiLocalId = keys.next().toString();

                                cv.put("zsharedAt", DateUtils.shiftByOffset(System.currentTimeMillis(), false));
                                cv.put("zidshare", poiIds.optInt(poiLocalId));
                                // The local id is turned into a quoted SQL literal by
                                // sqlEscapeString before being matched with LIKE.
                                db.update("ZPOI", "ZIDLOCAL like " + DatabaseUtils.sqlEscapeString(poiLocalId), cv);
                                // One ContentValues is reused for every key, so it is emptied
                                // after each update.
                                cv.clear();
                            }
                        } catch (Throwable t) {
                            ErrorLogger.log(t, false);
                        }
                    }
                    return 1;
                }
            }

            return response.code;

        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }

        return -1;
    }

    /**
     * Appends a user_favorites array to the body with one object per favorite row. A cursor or
     * read error is logged, and the entries collected so far are still put; only the final put can
     * throw.
     */
    private static void putFavorites(final JSONObject body, final Database db) throws JSONException {
        final JSONArray jsArray = new JSONArray();
        JSONObject objet;
        try (Cursor cursor = Poi.queryFavorites(db)) {
            while (cursor != null && cursor.moveToNext()) {
                objet = new JSONObject();
                int poiId = Database.getInt(cursor, "ZA_ZIDMTRIP");
                int userPoiId = Database.getInt(cursor, "ZA_ZIDSHARE");
                String localId = Database.getString(cursor, "ZA_ZIDLOCAL");
                // Identifier precedence: poi_id when positive, else user_poi_id when positive,
                // else a non-blank local id. A row with poi id 0, share id 5 and local id "x"
                // sends only {"user_poi_id":5}.
                if (poiId > 0) {
                    objet.put("poi_id", poiId);
                } else {
                    if (userPoiId > 0) {
                        objet.put("user_poi_id", userPoiId);
                    } else {
                        if (!StringUtils.isBlank(localId)) {
                            objet.put("poi_local_id", localId);
                        }
                    }
                }
                // The object is appended even when no identifier applied, producing an empty
                // entry.
                jsArray.put(objet);
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
        body.put("user_favorites", jsArray);
    }

    /**
     * Uploads the main trip with its visits, deleted objects, user POIs, unshared pictures and
     * favorites, then stores the ids the server returns. Return values follow saveFavorites: 1,
     * the HTTP code, or -1 on exception.
     */
    public static int saveItinerary(final Database db) {
        try {
            Context context = db.context;

            // Entête du dictionnaire
            JSONObject jsonDict = new JSONObject();
            jsonDict.put("device_type", AppPreferences.getInstance(context).deviceInfo);
            jsonDict.put("udid", CursorUtils.getDeviceId(context));
            Object[] guideInfo = GuideQueries.getSelectedGuideInfo(db);
            if ((guideInfo != null) && (guideInfo.length >= 3)) {
                jsonDict.put("guide_sku", guideInfo[1]);
                jsonDict.put("location", guideInfo[0]);
            }
            jsonDict.put("authentication_token", AuthToken.getToken(context));
            // This key comes from a different set of three string resources than the one
            // saveFavorites uses.
            byte[] dictEncrypted = CryptoUtils.encrypt(jsonDict.toString().getBytes(StandardCharsets.UTF_8),
                    CryptoUtils.buildKey(
                            context.getString(R.string.WYRJSFGHAERYHTHA_sk),
                            context.getString(R.string.WYRJSFGHAERYHTHA_em),
                            context.getString(R.string.WYRJSFGHAERYHTHA_ss)));

            JSONObject jsonBody = new JSONObject();

            // Trip/Itinerary
            JSONObject jsonTrip = new JSONObject();
            final Trip mainTrip = Trip.getMainTrip(db);
            // A trip already known to the server is sent by its share id; otherwise its local id
            // goes out as id_local.
            if (mainTrip.shareId > 0) {
                jsonTrip.put("id", mainTrip.shareId);
            } else {
                jsonTrip.put("id_local", mainTrip.localId);
            }
            // created_at is shifted and then turned into whole seconds, while start and end dates
            // are divided without a shift; for example 90061500 ms becomes "90061".
            jsonTrip.put("created_at", String.valueOf(DateUtils.shiftByOffset(mainTrip.createdAt, false) / 1000));
            // A trip without a name is sent with a name formatted from the selected guide's name.
            jsonTrip.put("name", mainTrip.name == null ? db.context.getString(R.string.My_Itinerary___STRING, GuideQueries.getSelectedName(true, db)) : mainTrip.name);
            jsonTrip.put("start_date", String.valueOf(mainTrip.startDate / 1000));
            jsonTrip.put("end_date", String.valueOf(mainTrip.endDate / 1000));
            jsonTrip.put("user_id", AppPreferences.getAccountShareId(db.context));
            jsonBody.put("trip", jsonTrip);

            // Visits
            try (Cursor cursorVisits = TripVisit.queryMainTripVisits(db)) {
                JSONArray jsonVisits = new JSONArray();
                while (cursorVisits != null && cursorVisits.moveToNext()) {
                    JSONObject jsonVisit = new JSONObject();
                    jsonVisit.put("id", Database.getInt(cursorVisits, "ZVISIT_Z_PK"));
                    jsonVisit.put("day_number", Database.getInt(cursorVisits, "ZVISIT_ZDAYNUMBER"));
                    jsonVisit.put("order_in_period", Database.getInt(cursorVisits, "ZVISIT_ZORDERINPERIOD"));
                    int poiId = Database.getInt(cursorVisits, "ZA_ZIDMTRIP");
                    // Same precedence as favorites, except that the local id is sent even when
                    // blank.
                    if (poiId > 0) {
                        jsonVisit.put("poi_id", poiId);
                    } else {
                        int poiShareId = Database.getInt(cursorVisits, "ZA_ZIDSHARE");
                        if (poiShareId > 0) {
                            jsonVisit.put("user_poi_id", poiShareId);
                        } else {
                            jsonVisit.put("poi_local_id", Database.getString(cursorVisits, "ZA_ZIDLOCAL"));
                        }
                    }
                    jsonVisit.put("period_type_id", Database.getInt(cursorVisits, "ZVISIT_ZPERIODTYPE"));
                    jsonVisits.put(jsonVisit);
                }
                // An empty visit list leaves the visits key out entirely, as does a cursor failure
                // before any row is read.
                if (jsonVisits.length() > 0) {
                    jsonTrip.put("visits", jsonVisits);
                }
            } catch (Exception e) {
                ErrorLogger.log(e, false);
            }

            final JSONArray jsArray = new JSONArray();
            // Deleted objects are read in z_pk order and sent as id plus object_class pairs; the
            // key is omitted when there are none.
            try(Cursor deletedObjectsCursor = db.query("ZDELETEDOBJECTS",
                    PoiSqlColumns.deletedObjectsProjection, null, null, "z_pk")) {
                JSONObject objet;
                while (deletedObjectsCursor != null && deletedObjectsCursor.moveToNext()) {
                    objet = new JSONObject();
                    objet.put("id", Database.getInt(deletedObjectsCursor, "ZDELETEDOBJECTS_ZOBJECTSHAREID"));
                    objet.put("object_class", Database.getString(deletedObjectsCursor, "ZDELETEDOBJECTS_ZOBJECTCLASS"));
                    jsArray.put(objet);
                }
            } catch (Exception e) {
                ErrorLogger.log(e, false);
            }
            if (jsArray.length() > 0) {
                jsonBody.put("user_deleted_objects", jsArray);
            }

            jsonBody.put("user_pois", Poi.toJsonArray(db));
            jsonBody.put("user_poi_pictures", Picture.getUnsharedPicturesJson(db));
            putFavorites(jsonBody, db);
            byte[] dataEncrypted = CryptoUtils.encrypt(jsonBody.toString().getBytes(StandardCharsets.UTF_8),
                    CryptoUtils.buildKey(
                            context.getString(R.string.WYRJSFGHAERYHTHA_sk),
                            context.getString(R.string.WYRJSFGHAERYHTHA_em),
                            context.getString(R.string.WYRJSFGHAERYHTHA_ss)));

            // Requête
            ApiResponse response =
                    ApiClient.post(ApiEndpoints.baseUrl + "/save_user_itinerary",
                    true,
                    new FormField(MultipartBody.Part.createFormData("user_data[data]",
                            ImageCallBack.encode(dataEncrypted))),
                    new HeaderField("X-mTrip-Dict", ImageCallBack.encode(dictEncrypted)),
                    context);
            if (response.code == HttpURLConnection.HTTP_OK) {
                final String responseBody = (String) response.data;
                if (responseBody != null) {
                    JSONObject responseResult = new JSONObject(responseBody);
                    // Only a trip with no share id adopts the returned trip_id and trip_url; a
                    // missing trip_id gives 0, so the trip would still count as unshared next
                    // time.
                    if (mainTrip.shareId <= 0) {
                        mainTrip.shareId = responseResult.optInt("trip_id");
                        mainTrip.webPage = responseResult.optString("trip_url");
                        Trip.saveMainTrip(mainTrip, false, db);
                    }
                    JSONObject poiIds = responseResult.optJSONObject("user_poi_ids");
                    try {
                        if (poiIds != null) {
                            Iterator<?> keys = poiIds.keys();
                            ContentValues cv = new ContentValues();
                            while (keys.hasNext()) {
                                String poiLocalId = keys.next().toString();
                                // Unlike saveFavorites, only zidshare is written here; no shared
                                // timestamp is set.
                                cv.put("zidshare", poiIds.optInt(poiLocalId));
                                db.update("ZPOI", "ZIDLOCAL like " + DatabaseUtils.sqlEscapeString(poiLocalId), cv);
                                cv.clear();
                            }
                        }
                    } catch(Throwable throwable) {
                        ErrorLogger.log(throwable, false);
                    }
                    return 1;
                }
            }
            return response.code;

        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }

        return -1;
    }

    /**
     * Queues one upload task per unshared picture on the sync service, stopping once the service
     * is no longer running. True means the tasks were queued, not that any upload happened; false
     * follows a logged exception.
     */
    public static boolean uploadPictures(final Database db, final AppSyncIntentService service) {
        try {
            try (Cursor cursor = Picture.queryUnsharedPictures(db)) {
                while (cursor != null && cursor.moveToNext() && service.isRunning()) {
                    // The file name is copied into a final local because the task runs later on
                    // the service, after this cursor is closed.
                    final String fileName = Database.getString(cursor, "ZPICTURE_ZIMAGEFILENAME");
                    service.queue(new AppSyncIntentService.SyncTask("") {
                        @Override
                        public void run() {
                            uploadPicture(fileName, service.getApplicationContext());
                        }
                    });
                }
            }

            return true;

        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }

        return false;
    }

    /**
     * Uploads one picture file to S3 with public-read access. Returns false for a null or empty
     * name or on a logged exception.
     */
    static boolean uploadPicture(final String pictureFileName, final Context context) {
        if ((pictureFileName != null) && (pictureFileName.length() > 0)) {
            try {
                return S3Uploader.upload("cdn.userphotos.example",
                        "user_pictures/" + AppPreferences.getAccountShareId(context) + "/" + pictureFileName,
                        new File(PictureStore.getPath(pictureFileName, context)),
                        CannedAccessControlList.PublicRead,
                        context) != null;
            } catch (Exception e) {
                ErrorLogger.log(e, false);
            }
        }
        return false;
    }

    /**
     * Replaces a guide's shared trips with the list fetched from the server, storing each trip's
     * KML routes, infos and visits and reporting progress. It returns true on every path,
     * including fetch errors, empty lists, interruption and exceptions.
     */
    public static boolean importTrips(final String guideShareId, final Context context, final SyncControl progressDisplayer) {
        try {
            final Tracer t = new Tracer();
            final DatabaseHelper db = DatabaseHelper.getInstance(context);
            //----------------
            // Téléchargement
            //----------------
            JSONArray tripApiResponse = TripApi.getTripList(guideShareId, context);

            // Erreur technique
            if (tripApiResponse == null) {
                return true;
            }

            // Aucun itinéraire
            if (tripApiResponse.length() <= 0) {
                return true;
            }

            // Interruption
            if (!progressDisplayer.isRunning()) {
                return true;
            }

            final SparseIntArray versionIds = new SparseIntArray();

            // Interruption
            if (!progressDisplayer.isRunning()) {
                return true;
            }

            //-----------------
            // Enregistrement
            //-----------------
            int countMax = tripApiResponse.length();
            double[] progressMinMax = new double[] {1, countMax};
            // The guide's existing data is deleted only once a non-empty list has arrived;
            // stopping later in the loop leaves just the trips imported so far.
            Trip.deleteGuideData(guideShareId, db);
            final SimpleDateFormat dtSdf = DateFormats.dateTimeFormat();
            // updated_at values are parsed as GMT.
            dtSdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            int countDone = 0;
            for (int i = 0; i < countMax; i++) {
                // Sortie sur interruption
                if (!progressDisplayer.isRunning()) {
                    return true;
                }
                try {
                    JSONObject tripJson = tripApiResponse.optJSONObject(i);
                    Trip tripEntity = new Trip();

                    //------------------------------------------------------
                    // Téléchargement des fichiers KML de l'itinéraire en cache
                    //------------------------------------------------------
                    try {
                        // KML files are fetched only for trips with a kml_urls object and a
                        // positive id. Each key is parsed as an integer for the route file path,
                        // so a non-numeric key throws here, skipping that trip's remaining KML
                        // files while the trip itself is still imported.
                        if ((tripJson.has("kml_urls")) && (tripJson.optInt("id") > 0)) {
                            JSONObject jsonKml = tripJson.optJSONObject("kml_urls");
                            for (Iterator<?> iterator = jsonKml.keys(); iterator.hasNext() ; ) {
                                String key = iterator.next().toString();
                                Downloader.download(
                                        jsonKml.optString(key),
                                        FileStorage.getInstance(context).getRouteFilePath(guideShareId, tripJson.optInt("id"), Integer.valueOf(key)),
                                        context);
                            }
                        }
                    } catch(Exception e) {
                        ErrorLogger.log(e, false);
                    }

                    tripEntity.guideId = tripJson.optInt("guide_id");
                    tripEntity.name = tripJson.optString("name");
                    tripEntity.userId = tripJson.optInt("user_id");
                    tripEntity.shareId = tripJson.optInt("id");
                    tripEntity.isTemplate = tripJson.optBoolean("is_template");
                    // Templates are stored as non-main; every other trip is marked main.
                    tripEntity.isMain = !tripEntity.isTemplate;
                    tripEntity.isActive = tripJson.optBoolean("is_active");
                    tripEntity.duration = DateUtils.durationMillis(tripJson.optInt("nb_days"), tripJson.optInt("nb_hours"), tripJson.optInt("nb_minutes"));
                    // An unparsable or missing updated_at throws here, and the per-trip catch
                    // skips the rest of this trip, after its KML files were already downloaded.
                    tripEntity.updatedAt = dtSdf.parse(tripJson.optString("updated_at")).getTime();

                    // Remplacement de l'itinéraire partagé existant
                    String sqlD = "zidshare=" + tripEntity.shareId;
                    // The row with the same share id is deleted before the save, so a re-import
                    // replaces the trip rather than duplicating it.
                    db.delete("ztrip", sqlD);
                    Trip.saveTrip(tripEntity, true, true, db);


                    //--------------------
                    // Trip info includes
                    //--------------------
                    JSONArray tripInfosJson = tripJson.optJSONArray("trip_infos");
                    if (tripInfosJson != null) {
                        final int countMax2 = tripInfosJson.length();
                        db.beginTransaction();
                        try {
                        // Stopping ends this loop early but still reaches the success mark, so the
                        // infos inserted so far are kept.
                        for (int j = 0; j < countMax2 && progressDisplayer.isRunning(); j++) {
                            new Tracer();
                            TripInfo tripInfoEntity = new TripInfo();
                            JSONObject tripInfoJson = tripInfosJson.getJSONObject(j);
                            tripInfoEntity.idShare = tripInfoJson.optInt("id");
                            String tripInfoName = tripInfoJson.optString("name");
                            // A blank info name falls back to the trip's own name.
                            if (!StringUtils.isBlank(tripInfoName)) {
                                tripInfoEntity.name = tripInfoName;
                            } else {
                                tripInfoEntity.name = tripEntity.name;
                            }
                            tripInfoEntity.language = StringUtils.nullToEmpty(tripInfoJson.optString("language_code"));
                            tripInfoEntity.description = StringUtils.nullToEmpty(tripInfoJson.optString("description"));
                            tripInfoEntity.theme = StringUtils.nullToEmpty(tripInfoJson.optString("theme"));
                            tripInfoEntity.tripIdShare = tripEntity.shareId;
                            TripInfo.saveTripInfo(tripInfoEntity, db);
                        }
                        db.setTransactionSuccessful();
                        } finally {
                            db.endTransaction();
                        }
                    }


                    //----------------
                    // Itinérary POIs
                    //----------------
                    JSONArray visitsJson = tripJson.optJSONArray("visits");
                    // Old visits of the shared trip are removed, and the local key is read after
                    // saveTrip, since the delete and re-save above give the trip a new row.
                    TripVisit.deleteVisitsOfSharedTrip(tripEntity.shareId, db);
                    int tripLocalPk = Trip.findPkByShareId(tripEntity.shareId, db);
                    if (visitsJson != null) {
                        final int countMax2 = visitsJson.length();
                        db.beginTransaction();
                        try {
                        for (int j = 0; j < countMax2 && progressDisplayer.isRunning(); j++) {
                            JSONObject visitJson = visitsJson.optJSONObject(j);
                            // Each visit is inserted with -1 and false as its first and seventh
                            // arguments, linked to the key found above; as with infos, stopping
                            // keeps the visits inserted so far.
                            TripVisit.insertVisit(-1, visitJson.optInt("poi_id"),
                                    visitJson.optInt("day_number"), visitJson.optInt("period_type_id"), visitJson.optInt("order_in_period"),
                                    tripLocalPk, false, db);
                        }
                        db.setTransactionSuccessful();
                        } finally {
                            db.endTransaction();
                        }
                    }
                } catch(Exception e) {
                    ErrorLogger.log(e, false);
                }

                countDone = i;
                // The first slot of the progress pair holds the index of the trip just processed;
                // the second stays at the total count.
                progressMinMax[0] = countDone;
                if (countMax > 20 && countDone == countDone / countMax) {
                    progressDisplayer.updateProgress(progressMinMax, "", null);
                }
            }
        } catch(Exception e) {
            // Erreur technique : import abandonné sans signalement
        }

        return true;
    }
}
