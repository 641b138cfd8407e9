/*
 * Stores the server's voyage data in the local database and keeps the device's alarms and
 * background jobs in step with it. syncVoyages saves the whole voyage list and removes local
 * voyages the server no longer returns. loadVoyage fetches one voyage; a complete response goes to
 * applyVoyage, which rebuilds that voyage's destinations, trips and visits, and a partial response
 * goes to prepareVoyageDestinations, which only refreshes voyage fields and flags. The sync
 * methods share integer result codes: -10 success, -500 no data or an unsuccessful response, -501
 * an error, and -1 stopped because the activity finished. buildFlightPayload separately turns a
 * flight-schedule object into a JSON request body.
 */
package com.velbevik.offline;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;

import com.velbevik.service.ActivityService;
import com.velbevik.database.DaoFactory;
import com.velbevik.database.Database;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.dao.model.ActiveItemWriter;
import com.velbevik.dao.model.OfflineState;
import com.velbevik.dao.model.voyage.TravelTypeChecker;
import com.velbevik.dao.services.DownloadService;
import com.velbevik.dao.services.EventIntentService;
import com.velbevik.dao.services.SyncControl;
import com.velbevik.dao.services.TravelJobService;
import com.velbevik.dao.services.sync.FlightSync;
import com.velbevik.dao.services.location.LocationWorker;
import com.velbevik.dao.services.worldaware.WorldAwareWorker;
import com.velbevik.guide.Accommodation;
import com.velbevik.guide.AirlineCompanyQueries;
import com.velbevik.guide.AncillaryInfo;
import com.velbevik.guide.ContextualNotificationWriter;
import com.velbevik.guide.DestinationQueries;
import com.velbevik.guide.GroupInfo;
import com.velbevik.guide.GuideQueries;
import com.velbevik.guide.ItemDetails;
import com.velbevik.guide.PoiCursorQuery;
import com.velbevik.guide.PoiExclusionSync;
import com.velbevik.guide.TagTravelSync;
import com.velbevik.guide.Trip;
import com.velbevik.guide.TripVisit;
import com.velbevik.guide.VoyageQueries;
import com.velbevik.itinerary.model.ItineraryDay;
import com.velbevik.offline.response.ApiResponse;
import com.velbevik.offline.setup.SetupHelper;
import com.velbevik.osm.bounds.RegionBounds;
import com.velbevik.services.CheckingFlightReceiver;
import com.velbevik.services.CruiseReceiver;
import com.velbevik.services.EventVisitReceiver;
import com.velbevik.services.NotificationReceiver;
import com.velbevik.services.UserReviewReceiver;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.CryptoUtils;
import com.velbevik.tools.DateFormats;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.Tracer;
import com.velbevik.util.DateUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.travel.document.DocumentBuilder;
import com.runawaytrips.guides.alicante.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * All members are static and the class keeps no state of its own, so every call works through the
 * database helper and the preferences reached from the contexts passed in.
 */
public final class VoyageSync {

    /**
     * Syncs the voyage list. Returns -10 on success, -500 when "voyages" is absent, -501 on any
     * throwable, and -1 when the activity finishes before every voyage is read. context may be
     * null; ctx must not be.
     */
    public static int syncVoyages(JSONObject response, Activity context, Context ctx) {
        // Starts at the error code, so any exit through the catch block returns -501; both the
        // success path and the missing-list path overwrite it.
        int code = -501;
        // Set only while the batch transaction below is open and cleared right after it ends, so
        // the catch block ends a transaction only when one is actually pending.
        Database openTx = null;
        new Tracer();
        try {
            JSONArray journeys = response.optJSONArray("voyages");
            Database db = DatabaseHelper.getInstance(ctx);
            if (journeys != null) {
                AppSettings.get();
                // Rows with no user, where null counts as -1, are always removed; with a positive
                // share id, rows owned by any other user go too. For id 42 the clause becomes
                // "ifnull(zuser,-1)=-1  or  zuser != 42", so only this account's groups remain
                // before group_infos are saved again.
                final String whereAccount = "ifnull(zuser,-1)=-1 ";
                int id = AppPreferences.getAccountShareId(ctx);
                String whereId = (id > 0) ? " or  zuser != " + id : "";
                db.delete("ZGROUPINFO", whereAccount + whereId);
                // Read once and compared after the loop with the number of ids gathered, to tell a
                // full pass from one cut short.
                final int length = journeys.length();
                final SimpleDateFormat dateTimeFormat = DateFormats.dateTimeFormat();
                // Voyage start and end strings are read as GMT, so the stored instants do not
                // depend on the device's time zone.
                dateTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                // One transaction covers every voyage save and group save in the loop. Per-voyage
                // parse errors are caught inside the loop, so the batch is still committed when
                // some voyages fail.
                db.beginTransaction();
                openTx = db;
                ArrayList<Integer> voyageIds = new ArrayList<>();
                // The loop stops early only when an activity was passed and is finishing; with a
                // null activity, as from a background caller, every entry is read.
                for (int i = 0; (i < length) && ((context == null) || !context.isFinishing()); i++) {
                    JSONObject json = journeys.optJSONObject(i);
                    // The id is recorded before parsing, so a voyage whose fields fail to parse
                    // still counts as present and keeps its ZVOYAGE row. This list is the
                    // keep-list for the delete below, which is skipped when the loop stops
                    // early.
                    voyageIds.add(json.optInt("id"));
                    // Each voyage's fields are parsed in their own try, so a bad date or a failed
                    // decryption is logged and the loop goes on to the group infos and the next
                    // voyage instead of aborting the sync.
                    try {
                        DaoFactory dao = DaoFactory.getInstance(db.context);
                        Context appContext = db.context;
                        TravelTypeChecker v = new TravelTypeChecker();
                        v.id = json.optInt("id");
                        v.name = json.optString("name");
                        v.groupId = VoyageQueries.getGroupId(json);
                        v.firstGuideSku = json.optString("first_guide_sku");
                        v.travelHeaderUrl = json.optString("travel_header_url");
                        // Index 0 holds the start and index 1 the end; each stays null when its
                        // string is empty or absent.
                        v.dates = new Date[2];
                        v.voyageType = json.optString("voyage_type");
                        v.creatorId = json.optInt("creator_id");
                        v.identifier = json.optString("identifier");
                        v.smoochToken = json.optString("smooch_token");
                        v.bookingStatus = json.optString("booking_status");
                        // An empty or absent role is stored as "traveler".
                        v.role = StringUtils.defaultIfEmpty(json.optString("role"), "traveler");
                        // The travelers field arrives encrypted and is decrypted with a key built
                        // from three app string resources before it is saved.
                        v.travelers = CryptoUtils.decrypt(CryptoUtils.buildKey(appContext.getString(R.string.ASDADFGTT_sk),
                                appContext.getString(R.string.ASDADFGTT_em), appContext.getString(R.string.ASDADFGTT_ss)),
                                json.optString("travelers"));
                        String date = json.optString("start_date");
                        if (!StringUtils.isEmpty(date)) {
                            v.dates[0] = dateTimeFormat.parse(date);
                        }
                        date = json.optString("end_date");
                        if (!StringUtils.isEmpty(date)) {
                            v.dates[1] = dateTimeFormat.parse(date);
                        }
                        dao.save(v, false);
                    } catch (Exception ex) {
                        ErrorLogger.log(ex, false);
                    }
                    // Sits outside the inner try, so a voyage's group infos are saved even when
                    // its own fields failed to parse.
                    JSONArray groupInfos = json.optJSONArray("group_infos");
                    GroupInfo.saveGroupFromJson(groupInfos, -1, false, false, db);
                }

                // Pending DAO writes are flushed while the batch transaction is still open, before
                // it is marked successful and ended.
                DaoFactory.getInstance(db.context).flush();
                db.setTransactionSuccessful();
                db.endTransaction();
                openTx = null;
                // A shorter id list means the activity finished mid-loop. The voyages read so far
                // are already committed, but the pruning and alarm work below is skipped, because
                // a partial keep-list would delete voyages that were never reached. With 5 voyages
                // and a stop after 3, size 3 is less than 5 and -1 is returned.
                if (voyageIds.size() < length) {
                    return -1;
                }

                // An empty list means the server sent no voyages. This branch leaves ZVOYAGE as it
                // is and instead reschedules reviews, flight checks, events and notifications
                // app-wide, cancels every cruise alarm and restarts the location and world-aware
                // workers.
                if (voyageIds.isEmpty()) {
                    // The scheduling calls have their own try, so a failure there is only logged
                    // and the destination refresh and the success code still follow.
                    try {
                        UserReviewReceiver.scheduleReviewDefault(ctx);
                        CheckingFlightReceiver.rescheduleAllFlightChecks(ctx);
                        EventVisitReceiver.scheduleAll(ctx);
                        NotificationReceiver.rescheduleAll(ctx);
                        CruiseReceiver.cancelAllVoyageAlarms(ctx);
                        LocationWorker.schedule(ctx);
                        WorldAwareWorker.schedule();
                    } catch (Exception e) {
                        ErrorLogger.log(e, false);
                    }
                    VoyageQueries.hasVoyageRows(db);
                    DestinationQueries.refreshAndCheckDestinations(db);
                } else {
                    // Finds stored voyages missing from the server list. Their alarms are
                    // rescheduled or cancelled while their rows still exist, which is why this
                    // lookup and loop must run before the delete below.
                    List<Integer> voyageIdsCanceled = VoyageQueries.getVoyageIdsExcluding(voyageIds, db);
                    for (int vId : voyageIdsCanceled) {
                        UserReviewReceiver.scheduleReview(vId, ctx);
                        CheckingFlightReceiver.rescheduleFlightChecks(vId, ctx);
                        EventVisitReceiver.scheduleAlarms(vId, ctx);
                        NotificationReceiver.scheduleForVoyage(vId, DatabaseHelper.getInstance(ctx));
                        CruiseReceiver.cancelVoyageAlarms(vId, ctx);
                    }
                    // Removes every ZVOYAGE row whose id is not among those just received; the id
                    // list is joined into the IN clause.
                    db.delete("ZVOYAGE", " zidmtrip not in (" + StringUtils.join(voyageIds) + ")");
                }
                // The time of this travel update is stored in whole seconds since the epoch.
                GuideQueries.setTravelUpdate(db, System.currentTimeMillis() / 1000);
                code = -10;
            } else {
                code = -500;
            }
        } catch (Throwable e) {
            if (openTx != null) {
                openTx.endTransaction();
            }
            ErrorLogger.log(e, false);
            code = -501;
        }
        return code;
    }

    /**
     * A voyageId of 0 or less selects the main voyage. which controls only whether the offline
     * download is started after a complete, successful apply. Returns -1 at once when the activity
     * is null or finishing.
     */
    public static int loadVoyage(int voyageId, boolean which, BaseMtripActivity context) {
        int ret = -501;
        if ((context != null) && !context.isFinishing()) {
            final Context appContext = context.getApplicationContext();
            try {
                // Progress reports are ignored; isRunning ties the cancellable loops in
                // applyVoyage and its helpers to the activity's lifecycle, so they stop once the
                // screen is finishing.
                SyncControl control = new SyncControl() {
                    @Override
                    public void updateProgress(double[] percentages,
                                           String message, OfflineState offlineState) {
                    }

                    @Override
                    public boolean isRunning() {
                        return ((context != null) && !context.isFinishing());
                    }

                };
                DatabaseHelper db = DatabaseHelper.getInstance(context.getApplicationContext());
                // -1 or 0 (an item added to or edited in the voyage on screen) is the main voyage
                if (voyageId <= 0) {
                    voyageId = VoyageQueries.getMainVoyageId(db);
                }
                // Running travel jobs are stopped before any data is replaced. The finally block
                // cancels and schedules them again, so the job service restarts on every path,
                // errors included.
                TravelJobService.stopAll();
                // The voyage's stored timestamp, index 0 of this array, is sent with the fetch
                // request.
                long timestamp[] = VoyageQueries.getVoyageTimestamps(voyageId, db);
                ApiResponse response = ActivityService.fetchVoyage(voyageId, timestamp[0], appContext);
                JSONObject json = null;
                if ((response != null) && response.isSuccess()) {
                    json = new JSONObject((String) response.data);
                    // A complete response triggers a full rebuild. Flight checks are rescheduled
                    // and the voyage's notifications are cancelled before applyVoyage replaces the
                    // data. It is called with true, so it first fills voyage values from the JSON.
                    if (response.isComplete()) {
                        SetupHelper.prepare(appContext);
                        CheckingFlightReceiver.rescheduleFlightChecks(voyageId, appContext);
                        NotificationReceiver.cancelForVoyage(voyageId, db);
                        ret = applyVoyage(voyageId, true, control, json, db);
                        // If the activity finished while the data was being applied, the result
                        // becomes -1 whatever applyVoyage returned, and the event and download
                        // steps are skipped.
                        if (context.isFinishing()) {
                            /* context finished stop */
                            ret = -1;
                        } else {
                            JSONObject jsonDest = json.optJSONObject("voyage");
                            String role = StringUtils.defaultIfEmpty(jsonDest.optString("role"), "traveler");
                            String bookingStatus = jsonDest.optString("booking_status");
                            // Event scheduling runs only for a role that ItemDetails does not
                            // treat as general and a booking status that is confirmed or empty. It
                            // schedules events, then cancels those of this voyage.
                            final boolean partner = ItemDetails.isGeneralRole(role);
                            final boolean booking = VoyageQueries.isBookingConfirmedOrEmpty(bookingStatus);
                            if (!partner && booking) {
                                EventIntentService.schedule(appContext, 10);
                                EventIntentService.cancelEvents(appContext, voyageId);
                            }
                            // The download starts only after a successful full apply requested
                            // with which, and only when the main voyage exists, has not ended and
                            // its booking is confirmed or empty.
                            if ((ret == -10) && which) {
                                ItineraryDay main = VoyageQueries.getMainVoyageDetails(false, false, db);
                                if ((main != null) && !main.hasEnded() && VoyageQueries.isBookingConfirmedOrEmpty(main.bookingStatus)) {
                                    DownloadService.startDownload(false, false, appContext);
                                }
                            }
                        }
                    } else {
                        // The partial path reports the helper's result.
                        JSONObject jsonDest = json.optJSONObject("voyage");
                        // The partial path refreshes voyage fields first, then lets FlightSync
                        // reschedule flight checks if flights changed. The helper's code is kept
                        // and returned after that call.
                        final int partialResult = prepareVoyageDestinations(voyageId, jsonDest, control, db);
                        FlightSync.rescheduleIfChanged(voyageId, jsonDest, db, appContext);
                        ret = partialResult;
                    }
                } else {
                    ret = -500;
                }
            } catch (Exception ex) {
                // Errors such as an unparsable response body are logged and reported as -501; the
                // finally block still restarts the travel jobs.
                ErrorLogger.log(ex, false);
                ret = -501;
            } finally {
                TravelJobService.cancel(appContext);
                TravelJobService.schedule(appContext);
            }
            return ret;
        } else {
            return -1;
        }
    }

    /**
     * Rebuilds one voyage from a full response. It first deletes the rows that the response
     * re-creates, then imports ancillaries, tags, safety scores and contextual notifications. For
     * generic voyages it builds a day calendar, voyageDates, and saves the main trip with its
     * accommodations. Then it imports each voyage item in its own transaction and the main-trip
     * visits, day destinations, active items and documents. Finally it updates the ZVOYAGE row.
     * Returns -10 on success and -501 on a missing voyage object, a missing main trip or any
     * throwable.
     */
    public static int applyVoyage(int voyageId, boolean isPartialLoad, SyncControl control, JSONObject json, DatabaseHelper db) {
        int result = -501;
        new Tracer();
        try {
            JSONObject jsonVoyage = json.optJSONObject("voyage");
            if (jsonVoyage != null) {
                Context context = db.context;
                FileStorage fs = FileStorage.getInstance(context);
                new Tracer();
                ContentValues values = new ContentValues();
                if (isPartialLoad) {
                    VoyageQueries.fillVoyageValues(voyageId, jsonVoyage, values, db);
                }
                AppPreferences preferences = AppPreferences.getInstance(context);
                preferences.putBoolean("HAS_TRACKING_ACTIVED", true);
                preferences.remove("KTTSSL");
                // Each formatter is a separate instance because a SimpleDateFormat carries its
                // time zone as mutable state. dateTimeFormat and dateFormatGmt are set to GMT.
                // dateFormatTzr is set per cruise to its departure airport's zone. The others keep
                // whatever zone DateFormats gives them.
                SimpleDateFormat dateTimeFormat = DateFormats.dateTimeFormat();
                SimpleDateFormat dateFormatGmt = DateFormats.dateTimeFormat();
                SimpleDateFormat dateFormatLocal = DateFormats.dateTimeFormat();
                SimpleDateFormat localDateFormat = DateFormats.dateFormat();
                SimpleDateFormat dateTimeFormatLocal = DateFormats.dateTimeFormat();
                dateTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                SimpleDateFormat dateFormatTzr = DateFormats.dateTimeFormat();
                SimpleDateFormat activityDateFormat = DateFormats.dateTimeFormat();
                dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));
                String appDocTitle = DocumentBuilder.build(voyageId, false, context);
                String tripInfoTitle = DocumentBuilder.build(voyageId, true, context);
                values.clear();
                // This first transaction clears what the voyage items will re-create: airline
                // companies, region bounds, server-origin destinations, accommodations and some
                // visits of the main trip.
                db.beginTransaction();
                AirlineCompanyQueries.deleteAirlineCompaniesByVoyage(voyageId, db);
                RegionBounds.deleteForVoyage(voyageId, db);
                // Only destinations whose ZIDLOCAL is null, empty or the text 'null' are deleted;
                // rows with a real local id survive the rebuild.
                db.delete("zdestinations", "zvoyageid=" + voyageId + " AND (ZIDLOCAL is null or ZIDLOCAL like '' or ZIDLOCAL like 'null' )", (String[]) null);
                Accommodation.deleteByVoyage(voyageId, db);
                // Deletes visits of the voyage's main trip that fall in an accommodation period
                // type or were created by anyone other than the current account, with a null
                // creator counting as -1. With account 42, a visit created by 42 in an ordinary
                // period is kept, and one created by 17 is deleted.
                String where = " ztrip IN (select z_pk FROM ztrip WHERE zidshare= (select zmaintrip FROM zvoyage WHERE zidmtrip=" + voyageId + ")) AND " +
                        "(  zperiodType IN (SELECT zidmtrip FROM ZPERIODTYPE WHERE ZISACCOMMODATION=1)  " +
                        "OR   ifnull(ZVISIT.ZCREATORID,-1)!=" + AppPreferences.getAccountShareId(db.context) + ")";
                db.delete("ZVISIT", where);
                db.setTransactionSuccessful();
                db.endTransaction();
                AncillaryInfo.importAncillaries(jsonVoyage.optJSONArray("ancillaries"), VoyageQueries.getGroupId(jsonVoyage), control, db);
                TagTravelSync.syncTagTravel(db, json.optJSONArray("tags"), values);
                JSONArray safetyArray = jsonVoyage.optJSONArray("safety_scores");
                // Recorded before the import and passed to each destination item, so destination
                // parsing knows whether scores came with this response.
                boolean hasSafetyScores = (safetyArray != null) && (safetyArray.length() > 0);
                PoiCursorQuery.importSafetyScores(safetyArray, control, db);
                ContextualNotificationWriter.write(context, voyageId, jsonVoyage.optJSONArray("contextual_notifications"));
                Date[] voyageDates = null;
                Date[] visitDates = null;
                long voyageDateStart = -1;
                long voyageDateEnd = -1;
                long destinationStartTime = 0;
                long destinationEndTime = 0;
                int daysShiftedBefore = 0;
                String voyageType = jsonVoyage.optString("voyage_type");
                // A voyage type with no date range counts as a voyage. "default_new" without a
                // main_trip is a split trip, and forceGeneric holds only for a voyage that is not
                // split. For example, "default_new" with main_trip absent makes isSplitTrip true
                // and forceGeneric false, so visits are imported per destination inside the item
                // loop.
                final boolean isVoyage = !TravelTypeChecker.hasDateRange(voyageType);
                JSONObject mainTripJson = jsonVoyage.optJSONObject("main_trip");
                boolean isSplitTrip = "default_new".equalsIgnoreCase(voyageType) && (mainTripJson == null);
                boolean forceGeneric = !isSplitTrip && isVoyage;
                // Defaults for the non-generic path: mainTripId and tripDay stay -1,
                // mergedDaysFrom stays 1 and voyageDates stays null. time is carried from one
                // flight item to the next.
                long time = -1L;
                int mainTripId = -1;
                int tripDay = -1;
                int mergedDaysFrom = 1;
                int destNumberDays = 0;
                if (forceGeneric) {
                    // Generic mode needs the main trip, so without it the method returns -501
                    // before touching the items.
                    if (mainTripJson == null) {
                        return -501;
                    }
                    mainTripId = mainTripJson.optInt("trip_id");
                    JSONObject dest = mainTripJson.optJSONObject("destinations");
                    {
                        String startDate = jsonVoyage.optString("start_date");
                        String endDate = jsonVoyage.optString("end_date");
                        String startDestDate = dest.optString("start_date");
                        String endDestDate = dest.optString("end_date");
                        // The calendar and day counts are computed only when both voyage dates are
                        // present; otherwise voyageDates stays null and the times keep their
                        // initial values.
                        if (!StringUtils.isEmpty(startDate) && !StringUtils.isEmpty(endDate)) {
                            voyageDateStart = dateTimeFormat.parse(startDate).getTime();
                            voyageDateEnd = dateTimeFormat.parse(endDate).getTime();
                            destinationStartTime = dateFormatGmt.parse(startDestDate).getTime();
                            destinationEndTime = dateFormatGmt.parse(endDestDate).getTime();
                            // Inclusive count of destination days, which adds one to the day
                            // difference between the two start-of-day instants. Five calendar
                            // days, from the 10th through the 14th, give a difference of 4 plus 1,
                            // so 5.
                            destNumberDays = (int) Math.round(((DateUtils.daysBetween(DateUtils.startOfDayMillisInZone(destinationStartTime, null),
                                    DateUtils.startOfDayMillisInZone(destinationEndTime, null)) + 1)));
                            final int daysShiftedBeforeIntegral = (int) Math.round((DateUtils.daysBetween(DateUtils.startOfDayMillisInZone(voyageDateStart, null),
                                    DateUtils.startOfDayMillisInZone(destinationStartTime, null))));
                            final int daysShiftedAfterIntegral = (int) Math.round((DateUtils.daysBetween(DateUtils.startOfDayMillisInZone(voyageDateEnd, null),
                                    DateUtils.startOfDayMillisInZone(destinationEndTime, null))));
                            // A negative shift is kept as the merged start value
                            mergedDaysFrom = daysShiftedBeforeIntegral;
                            // A negative start shift means the voyage and destination starts
                            // differ in that direction. A shift of -2 gives daysShiftedBefore 2
                            // and mergedDaysFrom -2. A shift of 0 or 3 gives daysShiftedBefore 0
                            // and mergedDaysFrom 1.
                            if (daysShiftedBeforeIntegral < 0) {
                                daysShiftedBefore = Math.abs(daysShiftedBeforeIntegral);
                            } else {
                                mergedDaysFrom = 1;
                            }
                            // A positive end shift trims the destination's day count. With 7 days
                            // and a shift of 2 the count becomes 5; a zero or negative shift
                            // leaves it unchanged.
                            if (daysShiftedAfterIntegral > 0) {
                                destNumberDays = destNumberDays - daysShiftedAfterIntegral;
                            }
                            // Builds voyageDates as midnight of the first day plus one entry per
                            // further day. Split-trip types span the whole voyage. Other types
                            // cover only the overlap of voyage and destination, starting at the
                            // later of the two starts.
                            ArrayList<Date> tmpArrList = new ArrayList<>();
                            Calendar tmpDate1 = Calendar.getInstance();
                            double numberDays = 0;
                            if (TravelTypeChecker.isSplitTrip(voyageType)) {
                                numberDays = DateUtils.absDaysBetween(voyageDateStart, voyageDateEnd);
                                tmpDate1.setTimeInMillis(dateTimeFormatLocal.parse(startDate).getTime());
                            } else {
                                numberDays = DateUtils.absDaysBetween(Math.max(voyageDateStart, destinationStartTime),
                                        Math.min(voyageDateEnd, destinationEndTime));
                                tmpDate1.setTimeInMillis(Math.max(dateTimeFormatLocal.parse(startDestDate).getTime(),
                                        dateTimeFormatLocal.parse(startDate).getTime()));
                            }
                            DateUtils.startOfDayCalendar(tmpDate1);
                            tmpArrList.add(tmpDate1.getTime());
                            // With numberDays 3 the list holds 4 dates, the start and three more;
                            // below 1 it holds only the start day. A stopped control ends the loop
                            // early and leaves a shorter calendar.
                            for (int dayIndex = 0; (numberDays >= 1) && (dayIndex < numberDays) && control.isRunning(); dayIndex++) {
                                tmpDate1.add(Calendar.DATE, 1);
                                tmpArrList.add(tmpDate1.getTime());
                            }
                            voyageDates = tmpArrList.toArray(new Date[0]);

                            Calendar tmpDate2 = Calendar.getInstance();
                            // Only split-trip types get visitDates, set to the overlap window, so
                            // their day calendar covers the whole voyage while visits use the
                            // destination's days. Other types leave visitDates null.
                            if (TravelTypeChecker.isSplitTrip(voyageType)) {
                                numberDays = DateUtils.absDaysBetween(Math.max(voyageDateStart, destinationStartTime),
                                        Math.min(voyageDateEnd, destinationEndTime));
                                tmpDate2.setTimeInMillis(Math.max(dateTimeFormatLocal.parse(startDestDate).getTime(),
                                        dateTimeFormatLocal.parse(startDate).getTime()));
                                DateUtils.startOfDayCalendar(tmpDate2);
                                tmpArrList.clear();
                                tmpArrList.add(tmpDate2.getTime());

                                for (int dayIndex = 0; (numberDays >= 1) && (dayIndex < numberDays) && control.isRunning(); dayIndex++) {
                                    tmpDate2.add(Calendar.DATE, 1);
                                    tmpArrList.add(tmpDate2.getTime());
                                }
                                visitDates = tmpArrList.toArray(new Date[0]);
                            }
                        }
                    }

                    // The main trip is loaded or created over the overlap window, the later start
                    // to the earlier end. A voyage from the 1st to the 10th with a destination
                    // from the 3rd to the 12th gives the 3rd to the 10th.
                    int peopleGroupTripId = mainTripJson.optInt("trip_id");
                    long actualStartTime = Math.max(voyageDateStart, destinationStartTime);
                    long actualEndTime = Math.min(voyageDateEnd, destinationEndTime);
                    Trip top = TripVisit.loadOrCreateTrip(true, peopleGroupTripId,
                            mainTripJson, actualStartTime,
                            actualEndTime, db);
                    // The trip's primary key owns the accommodations below and is passed into
                    // every destination item as tripDay.
                    tripDay = top.pk;
                    Accommodation.saveAll(tripDay, -1, voyageId, mainTripJson.optInt("trip_id"), true,
                            dest.optJSONArray("accommodations"), dateTimeFormat, voyageDates, true, control, db);

                    // Flushes the trip and accommodation writes before the voyage items are read,
                    // since the items may refer to them.
                    DaoFactory.getInstance(db.context).flush();
                }

                /* Exclusions */
                PoiExclusionSync.importExclusions(jsonVoyage.optJSONObject("excluded_pois"), db);

                JSONArray jsonArray = jsonVoyage.optJSONArray("voyage_items");
                boolean hasVisits = true;
                // Looked up once and reused by every flight item.
                ArrayList<String> tagCodes = GuideQueries.getAppLanguageCodes(db);
                Integer numItems = (jsonArray != null) ? jsonArray.length() : 0;

                // Each item gets its own transaction and the loop stops once control reports not
                // running. The first matching key decides the branch, in the order services,
                // activities, cruise, a positive transport_id, then destinations. An item matching
                // none commits an empty transaction.
                for (int i = 0; ((jsonArray != null) && (i < jsonArray.length())) && control.isRunning(); i++) {
                    // values is shared across items, so it is cleared each time to keep columns
                    // from the previous item out of this insert.
                    values.clear();
                    JSONObject jsonDest = jsonArray.optJSONObject(i);
                    db.beginTransaction();
                    if (jsonDest.has("services")) {
                        // Services parse their dates with a fresh formatter in DateFormats' zone,
                        // while activities use dateFormatLocal and activityDateFormat.
                        SimpleDateFormat serviceFormat = DateFormats.dateTimeFormat();
                        JSONObject jsonData = jsonDest.optJSONObject("services");
                        if (jsonData != null) {
                            values.put("ZSERVICEID", Integer.valueOf(jsonData.optInt("id")));
                            DestinationQueries.insertCustomDestination(
                                    voyageId, mainTripId, forceGeneric, voyageDates, values, jsonDest, serviceFormat, dateTimeFormatLocal, db, jsonData);
                        }
                    } else if (jsonDest.has("activities")) {
                        JSONObject jsonData = jsonDest.optJSONObject("activities");
                        if (jsonData != null) {
                            values.put("ZACTIVITYID", Integer.valueOf(jsonData.optInt("id")));
                            DestinationQueries.insertCustomDestination(
                                    voyageId, mainTripId, forceGeneric, voyageDates, values, jsonDest, dateFormatLocal, activityDateFormat, db, jsonData);
                        }
                    } else if (jsonDest.has("cruise")) {
                        JSONObject jsonData = jsonDest.optJSONObject("cruise");
                        int itemId = jsonData.optInt("id");
                        values.put("zguidesku", jsonData.optString("departure_guide"));
                        values.put("Z_IS_CHECKING_HIDDEN", 0);
                        values.put("ZCRUISEID", itemId);
                        values.put("Z_IS_AIRPORT_TRANSFER_HIDDEN", 0);
                        // The estimated departure is used when present, otherwise the scheduled
                        // one.
                        String strStartDate = jsonData.optString("estimated_departure");
                        if (StringUtils.isEmpty((strStartDate))) {
                            strStartDate = jsonData.optString("departure");
                        }
                        JSONObject juPublicName = jsonData.optJSONObject("ship");
                        String airlineCompany = juPublicName.optString("name");
                        JSONObject airportDeparture = jsonData.optJSONObject("transport_departure_airport");
                        String tzRegion = null;
                        if (airportDeparture != null) {
                            String tmp = airportDeparture.optString("iata");
                            if (!StringUtils.isEmpty(tmp)) {
                                values.put("ZDEPARTURE_IATA", tmp);
                            }
                            tzRegion = airportDeparture.optString("time_zone_region_name");
                        }
                        // dateFormatTzr is shared by all cruise items, so its zone is set every
                        // time, falling back to GMT when the departure airport gives no zone. The
                        // same start string is stored twice, once read in that zone and once in
                        // GMT.
                        if (!StringUtils.isEmpty(tzRegion)) {
                            dateFormatTzr.setTimeZone(TimeZone.getTimeZone(tzRegion));
                        } else {
                            dateFormatTzr.setTimeZone(TimeZone.getTimeZone("GMT"));
                        }
                        if (!StringUtils.isEmpty(strStartDate)) {
                            values.put("zstartdate_tzr", dateFormatTzr.parse(strStartDate).getTime());
                            values.put("zstartdate", dateFormatGmt.parse(strStartDate).getTime());
                            // Day numbers are only set in generic mode, where voyageDates gives
                            // the calendar to count against. The cruise is placed on that day of
                            // both voyage and destination and marked as day 1 of its trip.
                            if (forceGeneric) {
                                int dayNumber = DestinationQueries.getDayNumber(dateFormatLocal.parse(strStartDate), voyageDates);
                                values.put("ZDAY", dayNumber);
                                values.put("ZDAYINTRIP", 1);
                                values.put("ZDAYDESTINATION", dayNumber);
                            }
                        }
                        String strendDate = jsonData.optString("arrival");
                        if (!StringUtils.isEmpty(strendDate)) {
                            values.put("zenddate", dateFormatGmt.parse(strendDate).getTime());
                        }
                        final boolean hasTime = jsonData.optBoolean("departure_has_time");
                        if (hasTime) {
                            values.put("ZDEPARTURE_HAS_TIME", 1);
                        } else {
                            values.put("ZDEPARTURE_HAS_TIME", 0);
                        }
                        values.put("ZTRANSPORT_TYPE", "cruise_type");
                        // The transport type is also written into the JSON, because the whole
                        // cruise object is stored in zvisits below.
                        jsonData.put("transport_type", "cruise_type");
                        values.put("ZDEPARTURE_CITY", jsonData.optString("departure_city"));
                        values.put("ZARRIVAL_CITY", jsonData.optString("arrival_city"));
                        values.put("zidmtrip", itemId);
                        jsonData.put("hk_and_creator_id", jsonDest.optInt("creator_id"));
                        values.put("zvoyageid", voyageId);
                        values.put("zvisits", jsonData.toString());
                        if (!StringUtils.isEmpty(airlineCompany)) {
                            values.put("ZAIRLINE_COMPANY", airlineCompany);
                        }
                        airportDeparture = jsonData.optJSONObject("transport_arrival_airport");
                        if (airportDeparture != null) {
                            String tmp = airportDeparture.optString("iata");
                            if (!StringUtils.isEmpty(tmp)) {
                                values.put("ZARRIVAL_IATA", tmp);
                            }
                        }
                        // Coordinates are joined as "lat;lng" with a colon between departure and
                        // arrival; -500 marks a missing value because no real coordinate can take
                        // it. Departure 43.3, -2.9 and arrival 41.4, 2.2 give
                        // "43.3;-2.9:41.4;2.2". Only an arrival gives its pair with no colon.
                        final StringBuilder positions = new StringBuilder();
                        double lat1 = jsonData.optDouble("departure_latitude", -500);
                        double lng1 = jsonData.optDouble("departure_longitude", -500);
                        boolean departGeoPoint = (lat1 != -500) && (lng1 != -500);
                        if (departGeoPoint) {
                            positions.append(lat1);
                            positions.append(";");
                            positions.append(lng1);
                        }
                        double lat2 = jsonData.optDouble("arrival_latitude", -500);
                        double lng2 = jsonData.optDouble("arrival_longitude", -500);
                        boolean arrivalGeoPoint = (lat2 != -500) && (lng2 != -500);
                        if (arrivalGeoPoint) {
                            if (departGeoPoint) {
                                positions.append(":");
                            }
                            positions.append(lat2);
                            positions.append(";");
                            positions.append(lng2);
                        }
                        if (!StringUtils.isEmpty(positions)) {
                            values.put("ZTRIPGEOPOINT", positions.toString());
                        }

                        values.put("ZMAINTRIP", mainTripId);
                        values.put("ZSHOWINDESTINATION", 1);
                        values.put("ZISORIGIN", 1);
                        // The cruise row is inserted directly rather than through
                        // DestinationQueries. The voyage's main trip id is stored, which is -1
                        // outside generic mode.
                        db.insert("ZDESTINATIONS", values);

                        // Remove any stored file for this cruise
                        FileStorage storage = FileStorage.getInstance(db.context);
                        // The file path is keyed by the cruise id.
                        File file = new File(storage.getFilePath(String.valueOf(itemId)));
                        file.delete();
                    } else if (jsonDest.has("transport_id") && jsonDest.optInt("transport_id") > 0) {
                        JSONObject transports = jsonDest.optJSONObject("transports");
                        // continue would skip the commit at the end of the loop body, so this
                        // item's transaction is committed here before moving on.
                        if (transports == null) {
                            db.setTransactionSuccessful();
                            db.endTransaction();
                            continue;
                        }
                        JSONObject tmpJsonDest;
                        boolean hasConnection = transports.optBoolean("from_layover");
                        // For the first leg of a connection, the next item's flight is linked by
                        // id. The layover time is that flight's departure minus this flight's
                        // arrival, each taken by parseFirstTime from its estimated or scheduled
                        // string. An arrival at 10:00 and a next departure at 11:30 give 90
                        // minutes' worth of the parsed time unit.
                        if (hasConnection) {
                            JSONObject nextDest = jsonArray.optJSONObject(i + 1);
                            if (nextDest != null) {
                                tmpJsonDest = nextDest.optJSONObject("transports");
                                if (tmpJsonDest != null) {
                                    transports.put("next_flight_id", tmpJsonDest.optInt("id"));
                                    long depTm = DestinationQueries.parseFirstTime(dateFormatGmt, tmpJsonDest.optString("estimated_departure"),
                                            tmpJsonDest.optString("departure")
                                    );
                                    long arrivalTm = DestinationQueries.parseFirstTime(dateFormatGmt, transports.optString("estimated_arrival"),
                                            transports.optString("arrival")
                                    );
                                    transports.put("to_layover_remaining_time", depTm - arrivalTm);
                                }
                            }
                        }
                        int day = 1;
                        hasConnection = transports.optBoolean("to_layover");
                        // For a connecting leg, the previous flight's id is recorded and, in
                        // generic mode, the day number is taken from that leg's departure,
                        // estimated first. At i = 0 the lookup at index -1 returns null, so day
                        // stays 1.
                        if (hasConnection) {
                            JSONObject previousDest = jsonArray.optJSONObject(i - 1);
                            if (previousDest != null) {
                                tmpJsonDest = previousDest.optJSONObject("transports");
                                if (tmpJsonDest != null) {
                                    transports.put("previous_flight_id", tmpJsonDest.optInt("id"));
                                    String strdate = tmpJsonDest.optString("departure");
                                    String strdateestimated = tmpJsonDest.optString("estimated_departure");
                                    if (forceGeneric) {
                                        if (!StringUtils.isEmpty(strdateestimated)) {
                                            day = DestinationQueries.getDayNumber(dateFormatLocal.parse(strdateestimated), voyageDates);
                                        } else if (!StringUtils.isEmpty(strdate)) {
                                            day = DestinationQueries.getDayNumber(dateFormatLocal.parse(strdate), voyageDates);
                                        }
                                    } else {
                                        day = 1;
                                    }
                                }
                            }
                        }
                        // The returned time is fed into the next flight item's call, so flights
                        // are processed with knowledge of the previous one.
                        time = DestinationQueries.insertFlightDestination(
                                voyageId, mainTripId, forceGeneric, day, time, voyageDates,
                                tagCodes, jsonDest, transports, values, dateFormatGmt, dateFormatLocal,
                                dateFormatTzr, db, control
                        );
                    } else if (jsonDest.has("destinations") && (jsonDest.optJSONObject("destinations") != null)) {
                        DestinationQueries.insertDestinationJson(
                                voyageId, mainTripId, tripDay, voyageDates, visitDates, jsonDest, hasSafetyScores, voyageType, forceGeneric,
                                values, localDateFormat, dateTimeFormat, dateFormatGmt, dateFormatLocal, fs, db, control);

                        // When the voyage is neither generic nor has a main_trip, each
                        // destination's visits are imported under their own trip, found or created
                        // from the destination id, together with the response's user places.
                        if (!forceGeneric && !jsonVoyage.has("main_trip")) {
                            JSONObject visitsData = jsonDest.optJSONObject("destinations");
                            JSONArray visits = (visitsData != null) ? visitsData.optJSONArray("visits") : null;
                            long ts = jsonDest.optLong("timestamp");
                            int tripId = (visitsData != null) ? visitsData.optInt("id") : -1;

                            Trip top = TripVisit.loadOrCreateTrip(false, tripId, null,
                                    Math.max(voyageDateStart, destinationStartTime), Math.min(voyageDateEnd, destinationEndTime), db);
                            int shareDay = top.pk;
                            TripVisit.importTripVisits(shareDay, tripId, false, jsonVoyage,
                                    json.optJSONArray("user_pois"), visits, ts, daysShiftedBefore,
                                    mergedDaysFrom, destNumberDays, db, control);
                        }
                    }
                    // Commits this item's transaction; every branch except the skipped flight
                    // reaches this line.
                    db.setTransactionSuccessful();
                    db.endTransaction();
                }

                values.clear();
                db.update("ZVOYAGE", "zidmtrip=" + voyageId, values);
                // In generic mode the main trip's travel tags are cleared and its visits imported
                // from the voyage. No control is passed, so this import is not cut short by a
                // finishing activity. Its result decides below whether the timestamp is stored.
                if (forceGeneric && jsonVoyage.has("main_trip")) {
                    db.delete("ZMODELTRAVELTAG", "ZDESTINATIONID=" + mainTripId);
                    JSONObject data = mainTripJson;
                    int id = data.optInt("trip_id");
                    Trip top = TripVisit.loadOrCreateTrip(true, id, data,
                            Math.max(voyageDateStart, destinationStartTime), Math.min(voyageDateEnd, destinationEndTime), db);
                    int shardDay = top.pk;
                    hasVisits = TripVisit.importTripVisits(shardDay, mainTripId, true, jsonVoyage,
                            json.optJSONArray("user_pois"), null, -1, daysShiftedBefore, mergedDaysFrom,
                            destNumberDays, db, null);
                }
                // Day destinations are built after all items, from the same voyageDates and main
                // trip id.
                DestinationQueries.insertDayDestinations(voyageId, voyageDates, forceGeneric, mainTripId, voyageType, db);
                db.setTransactionSuccessful();
                db.endTransaction();
                /* Active Items */
                if (jsonVoyage.has("active_items")) {
                    // Active items are written through the DAO outside the transactions used for
                    // the items.
                    ActiveItemWriter.write(DaoFactory.getInstance(context), jsonVoyage.optJSONArray("active_items"), voyageId);
                }

                db.beginTransaction();
                // The user document flag is cleared for both document kinds before any new
                // documents are saved.
                AppPreferences.setUserDocumentFlag(voyageId, false, context);
                AppPreferences.setUserDocumentFlag(voyageId, true, context);
                // Documents are saved only while control is still running, each set under the
                // title built at the start of the method.
                if (jsonVoyage.has("documents") && control.isRunning()) {
                    JSONArray documents = jsonVoyage.optJSONArray("documents");
                    DocumentBuilder.save(documents, appDocTitle, context);
                }
                if (jsonVoyage.has("trip_information_documents") && control.isRunning()) {
                    JSONArray documents = jsonVoyage.optJSONArray("trip_information_documents");
                    DocumentBuilder.save(documents, tripInfoTitle, context);
                }
                values.clear();
                values.put("zshouldupdate", "0");
                // In generic mode the main trip id is also stored on the voyage row.
                if (forceGeneric && jsonVoyage.has("main_trip")) {
                    values.put("ZMAINTRIP", mainTripId);
                }
                // The server timestamp is stored only when the main-trip visit import did not
                // report false, so otherwise the voyage keeps its previous timestamp.
                if (hasVisits) {
                    values.put("ZTIMESTAMP", jsonVoyage.optLong("timestamp"));
                }

                db.update("ZVOYAGE", "zidmtrip=" + voyageId, values);
                result = -10;
            } else {
                result = -501;
            }
        } catch (Throwable e) {
            // The throwable is logged, a transaction is ended and -501 is returned.
            ErrorLogger.log(e, false);
            if (db != null) {
                db.endTransaction();
            }
            result = -501;
        } finally {
            // The finally block runs after both the success and the error path and marks and ends
            // a transaction in either case.
            if (db != null) {
                db.setTransactionSuccessful();
                db.endTransaction();
            }
        }
        return result;
    }

    /**
     * @param ctx context to reschedule downloads
     */
    public static void rescheduleJobs(Context ctx) {
        DownloadService.startDownload(false, false, ctx);
    }

    /**
     * Partial update: sets voyage fields, active items, exclusions and ancillaries, then clears
     * the checking and airport-transfer hidden flags on this voyage's destinations.
     */
    private static int prepareVoyageDestinations(final int id, final JSONObject details, final SyncControl activity, final Database db) {
        // The update on the voyage's destinations runs in a transaction that the finally block
        // marks successful and ends, so it is committed even when the code returned is -501.
        int ret = -501;
        try {
            VoyageQueries.updateVoyageFromJson(id, details, db);
            if (details.has("active_items")) {
                ActiveItemWriter.write(DaoFactory.getInstance(db.context), details.optJSONArray("active_items"), id);
            }
            PoiExclusionSync.importExclusions(details.optJSONObject("excluded_pois"), db);
            AncillaryInfo.importAncillaries(details.optJSONArray("ancillaries"), VoyageQueries.getGroupId(details), activity, db);

            db.beginTransaction();
            ContentValues vls = new ContentValues();
            vls.put("Z_IS_CHECKING_HIDDEN", 0);
            vls.put("Z_IS_AIRPORT_TRANSFER_HIDDEN", 0);
            // The voyage id is bound as a parameter; every destination of this voyage gets both
            // hidden flags set to 0.
            db.update("ZDESTINATIONS", "zvoyageid=?", vls, new String[]{String.valueOf(id)});
            vls.clear();
            ret = -10;
        } catch (Throwable e) {
            ErrorLogger.log(e, false);
            ret = -501;
        } finally {
            if (db != null) {
                db.setTransactionSuccessful();
                db.endTransaction();
            }
        }
        return ret;
    }

    /**
     * Builds the body for adding a flight from a schedule object, with optional comments,
     * reservation reference and traveler details. Returns null when any JSON step outside the two
     * date blocks fails. passportArry must not be null, and an empty array adds no
     * travelers_details.
     */
    public static JSONObject buildFlightPayload(final JSONObject data, final String comment, final String reservation, final JSONArray passportArry) {
        JSONObject payload = null;

        SimpleDateFormat formatTime;
        SimpleDateFormat dateFormat;

        try {
            payload = new JSONObject();
            payload.put("active_for_every_traveler", false);
            payload.put("transport_type", "Plane");

            JSONObject value = data.optJSONObject("carrier");
            if (value != null) {
                payload.put("airline_company", value.optString("name"));
                // The carrier's IATA code and the flight number are joined with a space; "XY" and
                // "123" give "XY 123".
                payload.put("transport_number", String.format("%s %s", value.optString("iata"),
                        data.optString("flightNumber")));
            }
            JSONObject arrivalAirport = data.optJSONObject("arrivalAirport");
            if (arrivalAirport != null) {
                payload.put("arrival_city", arrivalAirport.optString("city"));
                payload.put("arrival_airport", arrivalAirport.optString("name"));
                payload.put("arrival_airport_iata", arrivalAirport.optString("iata"));
                JSONObject location = new JSONObject();
                // A missing coordinate reads as NaN, which org.json's put rejects with an
                // exception, so the outer catch then returns null for the whole payload.
                location.put("latitude", arrivalAirport.optDouble("latitude"));
                location.put("longitude", arrivalAirport.optDouble("longitude"));
                payload.put("arrival_location", location);
            }

            JSONObject departureAirport = data.optJSONObject("departureAirport");
            if (departureAirport != null) {
                payload.put("departure_city", departureAirport.optString("city"));
                payload.put("departure_airport", departureAirport.optString("name"));
                payload.put("departure_airport_iata", departureAirport.optString("iata"));
                JSONObject location = new JSONObject();
                location.put("latitude", departureAirport.optDouble("latitude"));
                location.put("longitude", departureAirport.optDouble("longitude"));
                payload.put("departure_location", location);
            }
            // The schedule's local times ("2031-05-16T18:40:00.000") are sent as the server's date-times.
            formatTime = DateFormats.dateTimeFormat();
            dateFormat = DateFormats.dateTimeFormat();

            // The time is parsed and formatted with the same airport zone, so the string is
            // re-rendered in the server's format without any zone shift. A bad departure time is
            // logged and only departure_date is left out.
            try {
                if (departureAirport != null) {
                    final String zone = departureAirport.optString("timeZoneRegionName");
                    if (!StringUtils.isEmpty(zone)) {
                        TimeZone tmpZone = TimeZone.getTimeZone(zone);
                        formatTime.setTimeZone(tmpZone);
                        dateFormat.setTimeZone(tmpZone);
                    }
                    final String stringTime = data.optString("departureTime");
                    if (!StringUtils.isEmpty(stringTime)) {
                        final Date date = formatTime.parse(stringTime);
                        if (date != null) {
                            final String stringDate = dateFormat.format(date);
                            payload.put("departure_date", stringDate);
                        }
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex, false);
            }

            // The two formatters are reused from the departure block, so when the arrival airport
            // has no zone the departure airport's zone stays in effect for the arrival time.
            try {
                if (arrivalAirport != null) {
                    final String zone = arrivalAirport.optString("timeZoneRegionName");
                    if (!StringUtils.isEmpty(zone)) {
                        TimeZone tmpZone = TimeZone.getTimeZone(zone);
                        formatTime.setTimeZone(tmpZone);
                        dateFormat.setTimeZone(tmpZone);
                    }
                    final String stringTime = data.optString("arrivalTime");
                    if (!StringUtils.isEmpty(stringTime)) {
                        final Date date = formatTime.parse(stringTime);
                        if (date != null) {
                            final String stringTime2 = dateFormat.format(date);
                            payload.put("arrival_date", stringTime2);
                        }
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex, false);
            }

            if (!StringUtils.isEmpty(comment)) {
                payload.put("comments", comment);
            }

            if (!StringUtils.isEmpty(reservation)) {
                payload.put("reservation_reference", reservation);
            }

            // Traveler details are added only when at least one entry is present.
            if (passportArry.length() > 0) {
                payload.put("travelers_details", passportArry);
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex, false);
            payload = null;
        }

        return payload;
    }

    /**
     * Has an empty body; calling it only makes sure the class is loaded.
     */
    public static void init() {
        // Intentionally empty.
    }

}
