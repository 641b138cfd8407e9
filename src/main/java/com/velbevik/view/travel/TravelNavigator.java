/*
 * Routes taps on travel and voyage rows to guides, maps, trips, transport dialogs, web pages and
 * POI dialogs. Most helpers run an anonymous BackgroundTask through TaskRunner: compute does the
 * database, settings and OfflineManager work, and onResult usually returns early when the activity
 * is finishing before it opens a screen, dialog or download. A common sequence starts by setting
 * AppSession on the caller's side. compute then calls GuideQueries.setMainGuide, refreshes
 * AppSettings and runs OfflineManager.computeDownloadStatus. The resulting OfflineState decides
 * whether to navigate through openItemByKey and whether to start the download service. Row taps
 * enter through onItemClick, onFullItemClick and onOrganizedTripClick, and the travel list's
 * scroll position is kept in AppPreferences.
 */
package com.velbevik.view.travel;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.velbevik.Navigator;
import com.velbevik.core.ScreenContext;
import com.velbevik.offline.FileStorage;
import com.velbevik.offline.OfflineManager;
import com.velbevik.offline.VoyageSync;
import com.velbevik.offline.response.ApiResponse;
import com.velbevik.offline.setup.SetupHelper;
import com.velbevik.database.Database;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.dao.model.AncillaryItem;
import com.velbevik.dao.model.OfflineState;
import com.velbevik.dao.services.SyncControl;
import com.velbevik.dao.services.TravelJobService;
import com.velbevik.dao.services.sync.FlightSync;
import com.velbevik.guide.Accommodation;
import com.velbevik.guide.AncillaryInfo;
import com.velbevik.guide.DestinationQueries;
import com.velbevik.guide.GuideActivation;
import com.velbevik.guide.GuideQueries;
import com.velbevik.guide.GuideSubject;
import com.velbevik.guide.Journal;
import com.velbevik.guide.JournalQueries;
import com.velbevik.guide.Trip;
import com.velbevik.guide.VoyageQueries;
import com.velbevik.location2.TripLocation;
import com.velbevik.service.ActivityService;
import com.velbevik.services.CheckingFlightReceiver;
import com.velbevik.services.EventVisitReceiver;
import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.PermissionUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ToastUtils;
import com.velbevik.tools.Tracer;
import com.velbevik.view.BaseMainMtripActivity;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.BaseParseActivity;
import com.velbevik.view.fragment.detail.PoiDialogFragment;
import com.velbevik.view.fragment.travel.AirlineCheckInUtil;
import com.velbevik.view.fragment.travel.CruiseTransportDialog;
import com.velbevik.view.fragment.travel.EventDetailDialog;
import com.velbevik.view.fragment.travel.FlightDetailFragment;
import com.velbevik.view.fragment.travel.PeriodDialog;
import com.velbevik.view.fragment.travel.PrivateFlightDialog;
import com.velbevik.view.fragment.travel.ReservationHelper;
import com.velbevik.view.fragment.travel.TransferDialog;
import com.velbevik.view.fragment.travel.TransportDetailFragment;
import com.velbevik.view.fragment.travel.TransportDialogFragment;
import com.velbevik.view.travel.voyage.VoyageAdapter;
import com.velbevik.view.travel.voyage.item.VoyageItem;
import com.velbevik.view.web.WebPageOpener;
import com.runawaytrips.guides.alicante.R;

public class TravelNavigator {

    /**
     * Attaches the media at uri to the main journal and then opens travel home. Progress 143 is
     * shown in onPrepare and hidden in onResult, so both calls must use the same id.
     */
    static void openTripAfterDelay(final Uri uri, final BaseMtripActivity activity) {
        TaskRunner.execute(new BackgroundTask() {
            @Override public void onPrepare() {
                if (activity.isFinishing()) {
                    return;
                }
                activity.showProgress(143);
            }

            @Override public Object compute() throws Exception {
                // compute waits 1.5 seconds before touching the database, so the progress from
                // onPrepare stays up at least that long.
                Thread.sleep(1500L);
                DatabaseHelper db = DatabaseHelper.getInstance(activity.getApplicationContext());
                Journal mainJournal = Journal.loadMainJournal(true, db);
                // The location is built with type 1 and the current main journal's local id, so
                // loadMainJournal(true, ...) must return a journal here. attachMedia may hand back
                // a different TripLocation, which replaces this one.
                TripLocation tripLocation = new TripLocation(uri, 1, mainJournal.idLocal, activity);
                tripLocation = JournalQueries.attachMedia(tripLocation, uri, true, true, db, activity);

                // The sourceId is read from the object attachMedia returned. The main journal
                // switch finishes before onResult opens travel home.
                Journal.setMainJournal(tripLocation.sourceId, db);
                return tripLocation;
            }

            @Override public void onResult(Object data) {
                if (activity.isFinishing()) {
                    return;
                }
                activity.hideProgress(143);
                Navigator.openTravelHome(false, activity);
            }
        });
    }

    /**
     * Opens the "satisfaction_survey" group ancillary as a web page titled with its name. A
     * template url is passed as page content even when it is blank, while a plain url must be
     * non-blank. A missing ancillary opens nothing.
     */
    static void showSatisfactionSurvey(final BaseMtripActivity activity) {
        TaskRunner.execute(new BackgroundTask() {
            @Override public Object compute() throws Exception {
                AncillaryItem categoryAncillary = AncillaryInfo.getGroupAncillary("satisfaction_survey", false, DatabaseHelper.getInstance(activity.getApplicationContext()));
                return categoryAncillary;
            }

            @Override
            public void onResult(Object result) {
                AncillaryItem ancillaryItem = (AncillaryItem) result;
                if (ancillaryItem != null) {
                    if (ancillaryItem.urlIsTemplate) {
                        if (activity.isFinishing()) {
                            return;
                        }
                        // get html
                        String html = ancillaryItem.url;
                        Navigator.openWebPage(ancillaryItem.name, html, false, activity.getSupportFragmentManager());
                    } else {
                        if (!StringUtils.isBlank(ancillaryItem.url)) {
                            if (activity.isFinishing()) {
                                return;
                            }
                            Navigator.openWebPage(ancillaryItem.name, ancillaryItem.url, false, activity.getSupportFragmentManager());
                        }
                    }
                }
            }
        });

    }

    /**
     * Opens the dialog for a destination visit. compute turns the visits JSON for destinationId
     * into a JSONObject, or null when the query gives a blank string. onResult picks the type that
     * showTransportFragment switches on.
     */
    public static void openActivityItem(final int destinationId, final FragmentManager fm, final BaseMtripActivity baseMtripActivity) {
        TaskRunner.execute(new BackgroundTask() {
            @Override
            public Object compute() throws Exception {
                String destinationVisitJson = DestinationQueries.queryDestinationVisits(destinationId, DatabaseHelper.getInstance(baseMtripActivity.getApplicationContext()));
                return !StringUtils.isBlank(destinationVisitJson) ? new org.json.JSONObject(destinationVisitJson) : null;
            }

            @Override
            public void onResult(Object result) {
                org.json.JSONObject destinationVisit = (org.json.JSONObject) result;
                if (result == null) {
                    return;
                }
                if (baseMtripActivity.isFinishing()) {
                    return;
                }
                // With an "activities" object, the type is its "activity_type"; for example
                // {"activities":{"activity_type":"meeting"}} opens EventDetailDialog. An
                // "activities" key holding a non-object shows nothing. Without the key, the
                // top-level "transport_type" is used. The whole visit JSON is passed on in both
                // cases.
                if (destinationVisit.has("activities")) {
                    org.json.JSONObject activities = destinationVisit.optJSONObject("activities");
                    if (activities != null) {
                        String activityType = activities.optString("activity_type");
                        showTransportFragment(destinationVisit.toString(), activityType, destinationId, fm, baseMtripActivity
                                .getApplicationContext());
                    }
                } else {
                    String transportType = destinationVisit.optString("transport_type");
                    showTransportFragment(destinationVisit.toString(), transportType, destinationId, fm, baseMtripActivity
                            .getApplicationContext());
                }
            }
        });
    }

    /**
     * Tracks the raw transportType as a screen and opens the matching dialog. The switch uses the
     * trimmed value and is case-sensitive: " Plane " opens FlightDetailFragment, but "plane" falls
     * to the default TransportDetailFragment, as do Train, Bus, Private car and any unknown type.
     * Callers read the type with optString, which gives "" for a missing key, and "" opens
     * nothing.
     */
    public static void showTransportFragment(String jsonString, String transportType, int itemId, FragmentManager fm, Context context) {
        Analytics.trackScreen(transportType);
        switch (StringUtils.trim(transportType)) {
            case "restaurant":
            case "meeting":
            case "activity":
                EventDetailDialog.showEvent(jsonString, fm);
                return;
            case "cruise_type":
                CruiseTransportDialog.showMessage(jsonString, itemId, fm);
                return;
            case "Helicopter":
            case "Sea Plane":
            case "Private Flight":
                PrivateFlightDialog.showPrivateFlightDialog(jsonString, itemId, fm);
                return;
            case "Plane":
                FlightDetailFragment.show(jsonString, itemId, fm);
                return;
            case "Car":
                TransportDialogFragment.newInstance(jsonString, fm);
                return;
            case "Transfer":
                TransferDialog.showTransferDialog(jsonString, fm);
                return;
            case "":
                break;
            case "Train":
            case "Bus":
            case "Private car":
            default: {
                TransportDetailFragment.show(jsonString, fm);
            }
        }
    }

    /**
     * Opens the airline check-in page for a stored voyage. Non-positive ids return before any
     * progress is shown; otherwise progress 145 covers loadVoyageJson in compute.
     */
    public static void showItemDetails(final BaseParseActivity activity, final int voyageId, final int tripId) {
        if (voyageId <= 0 || tripId <= 0) {
            return;
        }
        activity.showProgress(145);
        TaskRunner.execute(new BackgroundTask() {
            @Override
            public Object compute() throws Exception {
                return loadVoyageJson((BaseMainMtripActivity) activity, tripId, voyageId);
            }

            @Override
            public void onResult(Object result) {
                org.json.JSONObject visits = (org.json.JSONObject) result;
                super.onResult(visits);
                if (activity.isFinishing()) {
                    return;
                }
                // A null JSON hides the progress and stops. Past this point, the finally block
                // hides progress 145 whether a link was found, was missing, or an exception was
                // logged.
                if (visits == null) {
                    activity.hideProgress(145);
                    return;
                }
                try {
                    Context context = activity.getApplicationContext();
                    String link = AirlineCheckInUtil.getCheckInLink(context, visits);
                    // Only a non-blank check-in link opens a page. The page gets the script built
                    // from the same visit and the visit's "id", which optInt reads as 0 when the
                    // key is absent.
                    if (!StringUtils.isBlank(link)) {
                        String photoUrls = ReservationHelper.buildCheckInScript(visits, context);
                        Navigator.showWebPage(-1, visits.optInt("id"), false, link, photoUrls, activity);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e, false);
                } finally {
                    activity.hideProgress(145);
                }
            }
        });
    }

    /**
     * Returns the stored visit JSON for itemId in trip tripId. It fetches and applies the whole
     * voyage from the server only when the local value is blank. Travel jobs are stopped for the
     * duration, and the finally block cancels and reschedules TravelJobService on every exit,
     * including the early returns. Any Throwable is logged and yields null.
     */
    public static org.json.JSONObject loadVoyageJson(final BaseMainMtripActivity activity, int itemId, int tripId) {
        if (activity == null) {
            return null;
        }
        Context context = activity.getApplicationContext();
        try {
            TravelJobService.stopAll();
            new Tracer();
            DatabaseHelper db = DatabaseHelper.getInstance(context);
            String voyageValues = DestinationQueries.queryVisitsValue(db, itemId, tripId);
            // A null or unsuccessful response leaves voyageValues blank, so the parse at the end
            // throws, the catch logs it, and the method returns null.
            boolean error = StringUtils.isBlank(voyageValues);
            if (error) {
                ApiResponse apiResponse = ActivityService.fetchVoyage(tripId, -1L, context);
                if (apiResponse != null && apiResponse.isSuccess()) {
                    org.json.JSONObject jsonObject = new org.json.JSONObject((String) apiResponse.data);
                    org.json.JSONObject voyageRoot = jsonObject.optJSONObject("voyage");
                    ContentValues values = new ContentValues();
                    // Setup, event alarms and flight checks for tripId are prepared before the
                    // voyage is written to the database.
                    SetupHelper.prepare(context);
                    EventVisitReceiver.scheduleAlarms(tripId, context);
                    CheckingFlightReceiver.rescheduleFlightChecks(tripId, context);
                    VoyageQueries.fillVoyageValues(tripId, voyageRoot, values, db);
                    // The SyncControl keeps the apply running only while the activity is not
                    // finishing. Progress updates are ignored.
                    int res = VoyageSync.applyVoyage(tripId, false, new SyncControl() {
                        @Override
                        public boolean isRunning() {
                            return !activity.isFinishing();
                        }

                        @Override
                        public void updateProgress(double[] progress, String status, OfflineState state) {

                        }
                    }, jsonObject, db);
                    // Only a result of -10 from applyVoyage, with the activity still alive, goes
                    // on to re-read the visit. Any other result returns null.
                    if (res != -10 || activity.isFinishing()) {
                        return null;
                    }
                    // The visit is queried again after the apply, and a value that is still blank
                    // returns null.
                    voyageValues = DestinationQueries.queryVisitsValue(db, itemId, tripId);
                    if (StringUtils.isBlank(voyageValues)) {
                        return null;
                    }
                }
            }
            return new org.json.JSONObject(voyageValues);
        } catch (Throwable e) {
            ErrorLogger.log(e, false);
        } finally {
            TravelJobService.cancel(context);
            TravelJobService.schedule(context);
        }
        return null;
    }

    /**
     * Opens the transport dialog for one visit of a trip, with the same guards, progress id 145
     * and loadVoyageJson path as showItemDetails. Unlike openActivityItem, it never looks at an
     * "activities" object: the type is always the top-level "transport_type", and the dialog gets
     * the visit's own "id".
     */
    public static void openTransportById(final BaseParseActivity activity, final int tripId, final int visitId) {
        if (tripId <= 0 || visitId <= 0) {
            return;
        }
        activity.showProgress(145);
        TaskRunner.execute(new BackgroundTask() {

            @Override
            public Object compute() throws Exception {
                return loadVoyageJson(activity, visitId, tripId);
            }

            @Override
            public void onResult(Object visits) {
                if (activity.isFinishing()) {
                    return;
                }
                if (visits == null) {
                    activity.hideProgress(145);
                    return;
                }
                FragmentManager fm = activity.getSupportFragmentManager();
                // The finally block hides progress 145 even when building the dialog throws.
                try {

                    Context context = activity.getApplicationContext();
                    org.json.JSONObject jsonObject = (org.json.JSONObject) visits;
                    String transportType = jsonObject.optString("transport_type");
                    int id = jsonObject.optInt("id");
                    showTransportFragment(jsonObject.toString(), transportType, id, fm, context);

                } catch (Exception e) {
                    ErrorLogger.log(e, false);
                } finally {
                    activity.hideProgress(145);
                }
            }
        });
    }

    /**
     * Opens the ancillary URL for key and i as an untitled web page, skipping blank results and
     * finishing activities. It matches HotelPageTask except that false, not true, is the third
     * openWebPage argument.
     */
    static void loadAndShowHtml(final BaseMtripActivity activity, final String key, final int i) {
        TaskRunner.execute(new BackgroundTask() {
            @Override public Object compute() throws Exception {
                return AncillaryInfo.getAncillaryUrl(key, i, DatabaseHelper.getInstance(activity.getApplicationContext()));
            }

            @Override public void onResult(Object result) {
                String url = (String) result;
                if (!StringUtils.isBlank(url)) {
                    if (activity.isFinishing()) {
                        return;
                    }
                    Navigator.openWebPage(null, url, false, activity.getSupportFragmentManager());
                }
            }
        });

    }

    /**
     * Shows a web page titled title for visit i, carrying the check-in script built from that
     * visit's JSON. When the query returns null, the script is null and the page still opens.
     */
    static void showDetailDialog(final int i, final String title, final BaseMtripActivity mtripActivity) {
        TaskRunner.execute(new BackgroundTask() {
            @Override
            public Object compute() throws Exception {
                String photosJson = DestinationQueries.queryDestinationVisits(i, DatabaseHelper.getInstance(mtripActivity.getApplicationContext()));
                return photosJson != null ? ReservationHelper.buildCheckInScript(new org.json.JSONObject(photosJson), mtripActivity.getApplicationContext()) : null;
            }

            @Override
            public void onResult(Object result) {
                String photos = (String) result;
                if (mtripActivity.isFinishing()) {
                    return;
                }
                Navigator.showWebPage(-1, i, true, title, photos, mtripActivity);
            }
        });
    }

    /**
     * Opens a tour subject of a guide and starts the guide's download when needed. A blank
     * guideKey does nothing. Otherwise the session is pointed at the key, with session int -1,
     * before the task runs.
     */
    public static void loadTourItems(final BaseMainMtripActivity activity, int tripId, final int voyageId, String guideKey, final boolean isTour) {
        final String key = guideKey;
        if (StringUtils.isBlank(key)) {
            return;
        }
        AppSession.setSessionInt(-1, activity.getApplicationContext());
        AppSession.setSessionKey(key, activity.getApplicationContext());

        TaskRunner.execute(new BackgroundTask() {
            @Override
            public Object[] compute() throws Exception {
                if (activity == null || activity.isFinishing()) {
                    return null;
                }
                Context context = activity.getApplicationContext();
                DatabaseHelper db = DatabaseHelper.getInstance(context);
                GuideQueries.setMainGuide(key, db);
                AppSettings.getInstance(context).refresh(context);
                clearScrollState(key, db);
                // Worked cases: voyageId 0 with isTour picks the subject id of type "tour";
                // voyageId 0 without isTour keeps 0; voyageId 12 keeps 12 either way. A subject
                // with no POI returns null, and onResult then does nothing.
                int id = voyageId <= 0 && isTour ? GuideSubject.getSubjectIdOfType("tour", db) : voyageId;
                if (!GuideSubject.hasPoiForSubject(db, id)) {
                    return null;
                }
                Trip.getMainTrip(db);

                // The wifi-only preference is passed both to this status check and to the download
                // service in onResult.
                OfflineState state = OfflineManager.computeDownloadStatus(key, false, -1, false, CursorUtils.isWifiOnly(context), context);
                return new Object[]{id, state};
            }

            @Override
            public void onResult(Object result) {
                if (activity == null || activity.isFinishing() || result == null || ((Object[]) result)[1] == null) {
                    return;
                }
                Context context = activity.getApplicationContext();
                OfflineState state = (OfflineState) ((Object[]) result)[1];
                // Both steps can happen: a ready guide opens its subject, and an incomplete one
                // also starts downloading. The subject id comes back as a boxed value in the array
                // and is parsed through toString.
                if (state.guideReady) {
                    Navigator.openSubject(Integer.valueOf(((Object[]) result)[0].toString()), -1, null, false, activity);
                }
                if (!state.isComplete()) {
                    OfflineManager.startDownloadService(state.guideId, false, -1, CursorUtils.isWifiOnly(context), activity);
                }
            }
        });
    }

    /**
     * Applies the guide activation for key and removes the saved "KY_KEY_SCROLL_STATE" entry. It
     * returns true on every normal exit, which OpenItemByKeyTask requires before it navigates. The
     * removed key is a different name from the two travel scroll keys used by saveScrollPosition.
     */
    static boolean clearScrollState(String key, Database db) {
        new Tracer();
        GuideActivation.applyGuideActivation(key, db);
        AppPreferences.getInstance(db.context).remove("KY_KEY_SCROLL_STATE");
        return true;
    }

    /**
     * Handles a tap on a trip row's guide, map or trip view. The session int and key are stored
     * before the task starts. compute selects the main guide, records whether its map package is
     * missing and computes the download status for voyageId. onResult turns that state, or its
     * absence, into navigation and download.
     */
    public static void handleTripClick(final int viewId, final String key, final boolean hasSub, final int voyageId, final int tripId, final int visitDay,
                                final int periodIndex, final String periodName, final boolean guided, final BaseMainMtripActivity activity) {
        AppSession.setSessionInt(voyageId, activity.getApplicationContext());
        AppSession.setSessionKey(key, activity.getApplicationContext());
        TaskRunner.execute(new BackgroundTask() {
            @Override public Object compute() throws Exception {
                if (activity == null || activity.isFinishing()) {
                    return null;
                }

                Context context = activity.getApplicationContext();
                DatabaseHelper db = DatabaseHelper.getInstance(context);
                GuideQueries.setMainGuide(key, db);
                AppSettings.updateStatus(GuideQueries.isMapPackageMissing(key, db));

                // Guided rows need the main trip to have a visit. Rows with sub keys need a real
                // key: a blank key or "-1" in any case yields null, which onResult handles by
                // view.
                if (guided && !(Trip.getMainTrip(db).hasVisit)) {
                    return null;
                }
                if (hasSub && (StringUtils.isBlank(key) || "-1".equalsIgnoreCase(key))) {
                    return null;
                }
                AppSettings.getInstance(context).refresh(context);
                Trip.getMainTrip(db);
                return OfflineManager.computeDownloadStatus(key, false, voyageId, false, false, context);
            }

            @Override public void onResult(Object result) {
                OfflineState state = (OfflineState) result;
                if (activity == null || activity.isFinishing()) {
                    return;
                }

                // Null state, first case: guided taps on the trip views show the travelers-only
                // toast. Second case: a sub-key row with no real key clears the session and opens
                // the trip list, using the dated variant when the main trip has dates. Every other
                // null ends silently. Example: guided, viewId myTripRL, and a main trip without a
                // visit gives the toast.
                if (state == null && (R.id.trip_container_o_trips_2 == viewId || R.id.myTripRL == viewId) && guided) {
                    showTravelersOnlyMessage(activity);
                    return;
                }
                Context context = activity.getApplicationContext();
                if (state == null && hasSub && (StringUtils.isBlank(key) || "-1".equalsIgnoreCase(key))) {
                    AppSession.clearSession(context);
                    DatabaseHelper db = DatabaseHelper.getInstance(context);
                    Trip mainTrip = Trip.getMainTrip(db);
                    if (mainTrip.hasDates()) {
                        Navigator.openTripList(true, activity);
                    } else {
                        Navigator.openTripList(activity);
                    }
                    return;
                }
                if (activity.isFinishing() || state == null) {
                    return;
                }

                // The guide opens directly when it is up to date, unavailable, or a ready guide on
                // a sub-key guide tap. Otherwise guide and map taps start FlightSync, while trip
                // taps still open. Example: for an available guide that is not up to date, a
                // guideRL tap without sub keys starts FlightSync, and the download also starts if
                // the state is not complete.
                if (state.upToDate || !state.isAvailable() || (hasSub && viewId == R.id.guideRL && state.guideReady)) {
                    openItemByKey(activity, state.guideId, viewId, tripId);
                } else if (viewId == R.id.guideRL || viewId == R.id.mapRL) {
                    FlightSync.start(activity);
                } else {
                    openItemByKey(activity, state.guideId, viewId, tripId);
                }

                if (!state.isComplete()) {
                    OfflineManager.startDownloadService(state.guideId, false, voyageId, CursorUtils.isWifiOnly(context), activity);
                }
            }
        });
    }

    public static void showTravelersOnlyMessage(Activity context) {
        ToastUtils.show(R.string.This_feature_is_only_available_to_travelers, context);
    }

    private static void openGuideFile(final int periodId, final BaseMtripActivity activity) {
        TaskRunner.execute(new BackgroundTask() {
            @Override public Object compute() throws Exception {
                return DestinationQueries.queryDestinationVisits(periodId, DatabaseHelper.getInstance(activity.getApplicationContext()));
            }

            @Override public void onResult(Object result) {
                String url = (String) result;
                if (activity.isFinishing() || StringUtils.isBlank(url)) {
                    return;
                }
                Navigator.showHtmlDialog("", url, "file://" + FileStorage.getInstance(activity.getApplicationContext()).getRootPath(), -1, false, false,
                        activity.getSupportFragmentManager());
            }
        });
    }

    /**
     * Shows the background-location explanation as permission dialog 9. The int stored under
     * "UTA", default 0, gates it: 4 never prompts, and with uponRequest true any value except 3 or
     * 4 prompts. So step 0 prompts and step 3 does not. With uponRequest false nothing is shown.
     */
    public static void showBackgroundLocationPrompt(boolean uponRequest, BaseMtripActivity activity) {
        int step = AppPreferences.getInstance(activity.getApplicationContext()).getInt("UTA", 0);
        if (step == 4) {
            return;
        }
        if (uponRequest && step != 3) {
            Context context = ScreenContext.getContextFrom((androidx.lifecycle.LifecycleOwner) activity);
            if (context == null) {
                return;
            }
            FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
            if (fm == null) {
                return;
            }

            String message = context.getString(R.string._STRING__collects_location_data_in_the_background_to_display_the_real_time_risk_alerts_and_personalized_assistance_notification_features__even_when_the_app_is_closed_and_not_in_use__,
                    context.getString(R.string.app_icone_name));
            String moreInfo = context.getString(R.string.You_may_change_this_option_later_on_by_going_to__Settings___);

            String finalMessage = String.format("%s\n\n%s", message, moreInfo);
            String yesStr = context.getString(R.string.Later);
            // The last button reads OK when PermissionUtils reports the permission granted and
            // Next otherwise, with Later in the slot before it. A missing context or fragment
            // manager skips the dialog.
            String maybeStr = context.getString(PermissionUtils.isPermissionGranted(context) ? R.string.OK : R.string.Next);
            Navigator.showPermissionDialog(9,
                    context.getString(R.string.Your_Location_in_Background), finalMessage, yesStr, maybeStr, fm);
        }
    }

    /**
     * Opens a POI dialog for a place and then runs the offline check for the trip. The session
     * key, flag and trip int are written before the task. onPrepare marks a GuideVoyageActivity
     * busy, and onResult clears the mark unless the activity is finishing.
     */
    static void showPoiDetails(final int poiId, final int filterId, final int tripId, final int periodType, final int visitDay, final boolean hasIds,
                               final int periodIndex, final String voyageKey, final String periodName, final BaseParseActivity activity) {
        final Context context = activity.getApplicationContext();
        AppSession.setSessionKey(voyageKey, context);
        AppSession.setSessionFlag(false, context);
        AppSession.setSessionInt(tripId, context);

        TaskRunner.execute(new BackgroundTask() {
            @Override
            public Object[] compute() throws Exception {
                new Tracer();
                Context context = activity.getApplicationContext();
                DatabaseHelper db = DatabaseHelper.getInstance(context);
                GuideQueries.setMainGuide(voyageKey, db);
                AppSettings.getInstance(context).refresh(context);
                activity.getSessionHelper().remove("KY_KEY_SCROLL_STATE");
                boolean loadBySku = poiId > 0;

                // A positive poiId loads by that id; otherwise the user's place is looked up by its share id, filterId.
                Object poi = loadBySku ? DatabaseHelper.findLocalPk(poiId, "ZPOI", db) : DatabaseHelper.findPkByShareId(filterId, "ZPOI", db);

                // The array holds index 0, the looked-up POI key and the original poiId. onResult
                // reads them back as data[0], data[1] and data[2].
                return new Object[]{0, poi, poiId};
            }

            @Override
            public void onPrepare() {
                if (activity instanceof GuideVoyageActivity) {
                    ((GuideVoyageActivity) activity).busy = true;
                }
            }

            @Override
            public void onResult(Object result) {
                if (activity.isFinishing()) {
                    return;
                }

                if (activity instanceof GuideVoyageActivity) {
                    ((GuideVoyageActivity) activity).busy = false;
                }
                if (result != null) {
                    Object[] data = (Object[]) result;
                    // A POI key that converts to 0 or less returns before the dialog and also
                    // skips runAsyncCheck. A null result skips only the dialog.
                    int sku = StringUtils.toInt(data[1]);
                    if (sku <= 0) {
                        return;
                    }
                    PoiDialogFragment.showPoiDialogWithIndex(31000, sku, 0, false, Integer.parseInt(data[0].toString()), Integer.parseInt(
                            data[2].toString()), activity.getSupportFragmentManager());
                }
                OfflineManager.runAsyncCheck(tripId, periodType, voyageKey, activity);
            }
        });
    }

    /**
     * Opens the POI dialog for a stored accommodation sku. compute gets a two-element array from
     * Accommodation.findPoiAndSku: element 0 is the id the dialog opens and element 1 is the guide
     * key. compute makes that guide the main one and clears the session's scroll state, and a null
     * array stops everything.
     */
    public static void loadPoiInfo(final int sku, final int periodType, final BaseParseActivity activity) {
        final Context context = activity.getApplicationContext();
        AppSession.setSessionFlag(false, context);
        AppSession.setSessionInt(-1, context);

        TaskRunner.execute(new BackgroundTask() {
            @Override
            public Object[] compute() throws Exception {
                new Tracer();
                Context context = activity.getApplicationContext();
                DatabaseHelper db = DatabaseHelper.getInstance(context);
                Object[] poiSku = Accommodation.findPoiAndSku(sku, db);
                if (poiSku == null) {
                    return null;
                }
                GuideQueries.setMainGuide(poiSku[1].toString(), db);
                AppSettings.getInstance(context).refresh(context);
                activity.getSessionHelper().remove("KY_KEY_SCROLL_STATE");
                return poiSku;
            }

            @Override
            public void onResult(Object result) {
                if (activity.isFinishing() || result == null) {
                    return;
                }
                // Element 0 is read with -1 as the fallback. The session key is set only after
                // compute, from element 1 with null turned into an empty string. The offline check
                // then runs with trip id -1.
                int sku = StringUtils.toInt(((Object[]) result)[0], -1);
                if (sku <= 0) {
                    return;
                }

                String key = StringUtils.nullToEmpty(((Object[]) result)[1]);
                AppSession.setSessionKey(key, context);
                PoiDialogFragment.showPoiDialogWithIndex(31000, sku, 0, false, 0, -1, activity.getSupportFragmentManager());
                OfflineManager.runAsyncCheck(-1, periodType, key, activity);
            }
        });
    }

    /**
     * Handles taps on an organized-trip row. A view without an id (View.NO_ID, -1) is treated as a
     * myTripRL tap.
     */
    static void onOrganizedTripClick(View view, VoyageItem holder, GuideVoyageActivity activity) {
        Context context = activity.getApplicationContext();
        int id = view.getId() == -1 ? R.id.myTripRL : view.getId();
        // Unlocked holders with ids open directly. All others clear the session and go through the
        // ghost-city lookup in GhostCityLookupTask.
        if (!StringUtils.isEmpty(holder.ids) && !holder.isLocked()) {
            AppSession.setSessionFlag(false, context);
            AppSession.setSessionInt(holder.tripId, context);
            String url = null;
            if (id == R.id.mapRL) {
                url = holder.mapKey;
            } else if (id == R.id.guideRL) {
                url = holder.guideKey;
            }
            // A multi-key url opens the period picker instead. For example, "a_#_b" splits into
            // two parts and shows PeriodDialog, while "a" gives one part and falls through to
            // openTrip with the first valid id, which may be null.
            if (holder.hasIds && !StringUtils.isBlank(url) && url.split("_#_").length > 1) {
                PeriodDialog.showTravelPicker(url, holder.visitDay, holder.periodIndex, id, "organized_trip_2", activity.getSupportFragmentManager());
                return;
            }
            activity.openTrip(id, pickFirstValid(holder.ids), holder.hasIds, holder.tripId, holder.visitDay, holder.periodIndex,
                    holder.periodType, "organized_trip_2");
            return;
        }
        int tripId = holder.tripId;
        int visitDay = holder.visitDay;
        int periodIndex = holder.periodIndex;
        boolean hasIds = holder.hasIds;
        int periodType = holder.periodType;
        String periodName = holder.periodName;
        Context appContext = activity.getApplicationContext();
        // The session is cleared first and then given an empty key and the row's trip id, so the
        // lookup starts without any earlier guide key.
        AppSession.clearSession(appContext);
        AppSession.setSessionKey("", appContext);
        AppSession.setSessionFlag(false, appContext);
        AppSession.setSessionInt(tripId, appContext);
        // The holder's visitDay is passed in the slot GhostCityLookupTask stores as itemId.
        TaskRunner.execute(new GhostCityLookupTask(tripId, visitDay, periodIndex, hasIds, periodType, periodName, activity, appContext, id));
    }

    /** Returns the first key that is neither blank nor a ghost city. */
    private static String pickFirstValid(String[] keys) {
        // A null array, or one with no qualifying entry, gives null. The earliest qualifying entry
        // wins: {"", " ", "k"} returns "k" when "k" is not a ghost city.
        if (keys == null) {
            return null;
        }
        for (String key : keys) {
            if (!StringUtils.isBlank(key) && !GuideQueries.isGhostCity(key)) {
                return key;
            }
        }
        return null;
    }

    /**
     * Dispatches a tap on a voyage list row by view id, and a view without an id counts as
     * myTripRL. The safety-score button reloads the trip. The hotel button opens the ancillary
     * page through HotelPageTask. The toolbar does nothing, and the info text opens the guide file
     * for the row's tripId.
     */
    static void onItemClick(View view, VoyageAdapter.ItemHolder holder, int periodType, GuideVoyageActivity activity) {
        int id = view.getId() == -1 ? R.id.myTripRL : view.getId();
        if (id == R.id.safetyScoreBtn) {
            openItem(holder, activity);
            return;
        }
        if (id == R.id.bookYourHotelBtn) {
            TaskRunner.execute(new HotelPageTask(holder.accommodationKey, periodType, activity, holder.startDateMillis,
                    holder.endDateMillis, holder.periodIndex));
            return;
        }

        if (id == R.id.toolbar_travel) {
            return;
        }

        Context context = view.getContext();

        if (id == R.id.infoTV) {
            openGuideFile(holder.tripId, activity);
            return;
        }
        final int viewType = holder.getItemViewType();
        // Both halves of the condition need a locked row, because && binds tighter than ||. A
        // locked row goes through loadTripWithFlags on guide or map taps, and on any tap when its
        // view type is 2 or 148 or its voyage key is a ghost city. An unlocked row never does.
        boolean loadInfo = holder.isLocked() && (id == R.id.guideRL || id == R.id.mapRL) || holder.isLocked() && (viewType == 2 || viewType == 148
                || GuideQueries.isGhostCity(holder.voyageKey));

        if (loadInfo) {
            loadTripWithFlags(holder.voyageKey, id, holder.tripId, holder.visitDay, holder.periodIndex, holder.hasIds, holder.extra, holder.periodType,
                    holder.periodName, activity);
            return;
        }
        AppSession.setSessionFlag(false, context);
        AppSession.setSessionInt(holder.tripId, context);

        String url = null;
        if (id == R.id.mapRL) {
            url = holder.mapKey;
        } else if (id == R.id.guideRL) {
            url = holder.guideKey;
        }

        // Same multi-key check as in onOrganizedTripClick, here with the row's periodName as the
        // tag.
        if (holder.hasIds && !StringUtils.isBlank(url) && url.split("_#_").length > 1) {
            PeriodDialog.showTravelPicker(url, holder.visitDay, holder.periodIndex, id, holder.periodName, activity.getSupportFragmentManager());
            return;
        }
        // Rows with ids open the first valid id, and other rows open their voyageKey. The sub-key
        // flag is set when either hasIds or extra is true.
        activity.openTrip(id, holder.hasIds ? pickFirstValid(holder.ids) : holder.voyageKey, holder.hasIds || holder.extra, holder.tripId, holder.visitDay,
                holder.periodIndex, holder.periodType, holder.periodName);
    }

    /**
     * Reloads the tapped row's guide, choosing the key as onItemClick does; the sub-key flag is
     * hasIds or extra. Both ItemHolder and CruiseStopHolder are passed here, so both are
     * VoyageItem types.
     */
    private static void openItem(final VoyageItem holder, final GuideVoyageActivity activity) {
        final String voyageKey = holder.hasIds ? pickFirstValid(holder.ids) : holder.voyageKey;
        boolean hasSubKey = holder.hasIds || holder.extra;
        final int idToDownload = holder.tripId;
        final int visitDay = holder.visitDay;
        reloadTrip(voyageKey, hasSubKey, idToDownload, visitDay, holder.periodType, activity);
    }

    /**
     * Resolves a locked row's guide. The session is reset to an empty key with the row's trip id,
     * and compute selects the guide and computes its status. onResult opens the guide only when
     * its download is complete, when a myTripRL tap needs no data, or when the guide is
     * unavailable. Example: an available, incomplete guide tapped on guideRL does not open but
     * starts downloading.
     */
    private static void loadTripWithFlags(final String key, final int viewId, final int tripId, final int visitDay,
                                          final int periodIndex, final boolean hasIds, final boolean extra, final int periodType, final String periodName,
                                          final GuideVoyageActivity activity) {
        final Context context = activity.getApplicationContext();
        AppSession.clearSession(context);
        AppSession.setSessionKey("", context);
        AppSession.setSessionFlag(false, context);
        AppSession.setSessionInt(tripId, context);
        TaskRunner.execute(new BackgroundTask() {
            @Override
            public Object compute() throws Exception {
                DatabaseHelper db = DatabaseHelper.getInstance(activity.getApplicationContext());
                GuideQueries.setMainGuide(key, db);
                AppSettings.getInstance(context).refresh(context);
                return OfflineManager.computeDownloadStatus(key, false, tripId, false, false, context);
            }

            @Override public void onResult(Object result) {
                if (activity.isFinishing()) {
                    return;
                }
                OfflineState state = (OfflineState) result;
                if (state != null) {
                    if (state.isComplete() || (viewId == R.id.myTripRL && !state.isDataRequired()) || !state.isAvailable()) {
                        openItemByKey(activity, state.guideId, viewId, tripId);
                    }
                }
                if (state != null && !state.isComplete()) {
                    OfflineManager.startDownloadService(state.guideId, false, tripId, false, activity);
                }
            }
        });
    }

    /**
     * Stores the trip id and key in the session, then either starts the download service for an
     * available guide or opens the unavailable-guide screen. It never opens the guide itself.
     */
    private static void reloadTrip(final String key, final boolean hasSub, final int tripId, final int visitDay, final int periodType,
                                   final BaseMainMtripActivity activity) {
        AppSession.setSessionInt(tripId, activity.getApplicationContext());
        AppSession.setSessionKey(key, activity.getApplicationContext());
        TaskRunner.execute(new BackgroundTask() {
            @Override public void onResult(Object result) {
                OfflineState state = (OfflineState) result;
                if (activity == null || activity.isFinishing() || state == null) {
                    return;
                }
                if (state.isAvailable()) {
                    OfflineManager.startDownloadService(state.guideId, false, tripId, false, activity);
                    return;
                }
                Navigator.openUnavailableGuide(-1, false, true, false, activity);
            }

            @Override public Object compute() throws Exception {
                if (activity == null || activity.isFinishing()) {
                    return null;
                }
                Context context = activity.getApplicationContext();
                DatabaseHelper db = DatabaseHelper.getInstance(context);
                GuideQueries.setMainGuide(key, db);
                AppSettings.updateStatus(GuideQueries.isMapPackageMissing(key, db));
                // A sub-key row without a real key (blank or "-1") returns null, and onResult then
                // does nothing.
                if (hasSub && (StringUtils.isBlank(key) || "-1".equalsIgnoreCase(key))) {
                    return null;
                }
                AppSettings.getInstance(context).refresh(context);
                return OfflineManager.computeDownloadStatus(key, false, tripId, false, false, context);
            }
        });
    }

    /**
     * Makes period the main journal in compute and then opens travel home, the same ending as
     * openTripAfterDelay.
     */
    public static void deleteVoyage(final GuideVoyageActivity activity, final String period) {
        TaskRunner.execute(new BackgroundTask() {

            @Override
            public Object compute() throws Exception {
                DatabaseHelper db = DatabaseHelper.getInstance(activity.getApplicationContext());
                Journal.setMainJournal(period, db);
                return null;
            }

            @Override
            public void onResult(Object result) {
                if (activity.isFinishing()) {
                    return;
                }
                Navigator.openTravelHome(false, activity);
            }
        });
    }

    /**
     * Counterpart of onItemClick for CruiseStopHolder rows, with the same id handling and the same
     * safety-score, toolbar, info and locked-row rules. It has no hotel button and no period
     * picker, so a multi-key url still opens the first valid id directly.
     */
    static void onFullItemClick(View view, VoyageAdapter.CruiseStopHolder item, GuideVoyageActivity activity) {
        int id = view.getId() == -1 ? R.id.myTripRL : view.getId();
        if (id == R.id.safetyScoreBtn) {
            openItem(item, activity);
            return;
        }

        if (id == R.id.toolbar_travel) {
            return;
        }

        Context context = view.getContext();

        if (id == R.id.infoTV) {
            openGuideFile(item.tripId, activity);
            return;
        }

        final int viewType = item.getItemViewType();
        boolean loadInfo = item.isLocked() && (id == R.id.guideRL || id == R.id.mapRL) || item.isLocked()
                && (viewType == 2 || viewType == 148 || GuideQueries.isGhostCity(item.voyageKey));

        if (loadInfo) {
            loadTripWithFlags(item.voyageKey, id, item.tripId, item.visitDay, item.periodIndex, item.hasIds, item.extra, item.periodType, item.periodName,
                    activity);
            return;
        }
        AppSession.setSessionFlag(false, context);
        AppSession.setSessionInt(item.tripId, context);

        activity.openTrip(id, item.hasIds ? pickFirstValid(item.ids) : item.voyageKey, item.hasIds || item.extra, item.tripId, item.visitDay, item.periodIndex,
                item.periodType, item.periodName);
    }

    /**
     * Opens the guide downloads screen. When any voyage is stored, the connectivity check is
     * skipped. Otherwise ensureConnected, given the not-connected string, must pass before the
     * downloading flag is cleared and the screen opens.
     */
    public static void downloadGuides(final GuideVoyageActivity activity) {
        TaskRunner.execute(new BackgroundTask() {

            @Override
            public Object compute() throws Exception {
                DatabaseHelper db = DatabaseHelper.getInstance(activity.getApplicationContext());
                return VoyageQueries.hasAnyVoyage(db);
            }

            @Override
            public void onResult(Object result) {
                boolean selected = (Boolean) result;
                if (selected || activity.ensureConnected(R.string.You_are_not_connected_to_the_Internet___Please_connect_to_the_Internet_before_downloading_your_guides)) {
                    activity.downloading = false;
                    Navigator.openGuideDownloads(false, (Context) activity);
                }
            }
        });

    }

    /**
     * Loads the ancillary template for voyageId under an empty key and replaces every
     * "---shoretrips_id---" with shoreId. For example, shoreId "42" turns "id=---shoretrips_id---"
     * into "id=42". A blank result or a finishing activity opens nothing.
     */
    public static void showShoreTripWeb(final int voyageId, final String shoreId, final GuideVoyageActivity activity) {

        TaskRunner.execute(new BackgroundTask() {
            @Override
            public Object compute() throws Exception {
                String ancillaryUrl = AncillaryInfo.getAncillaryUrl("", voyageId, DatabaseHelper.getInstance(activity.getApplicationContext()));
                return ancillaryUrl.replace("---shoretrips_id---", shoreId);
            }

            @Override public void onResult(Object html) {
                if (!StringUtils.isBlank((String) html) && !activity.isFinishing()) {
                    WebPageOpener.open(-1, (String) html, false, false, false, activity.getSupportFragmentManager());
                }
            }
        });
    }

    /**
     * Stores the travel list's first visible item and its fractional offset under two separate
     * keys. loadScrollPosition reads both back, and clearScrollPosition removes both.
     */
    public static void saveScrollPosition(int firstVisibleItem, float percent, Context context) {
        AppPreferences appSettings = AppPreferences.getInstance(context);
        appSettings.putInt("KY_KEY_SCROLL_STATE_TRAVEL", firstVisibleItem);
        appSettings.putFloat("KY_KEY_SCROLL_STATE_TRAVEL_1", percent);
    }

    /**
     * Returns {first visible item, percent} as floats, with 0 for each value that was never saved.
     * Saving 7 and 0.25 reads back as {7.0, 0.25}.
     */
    public static float[] loadScrollPosition(Context context) {
        AppPreferences appSettings = AppPreferences.getInstance(context);
        return new float[]{appSettings.getInt("KY_KEY_SCROLL_STATE_TRAVEL", 0), appSettings.getFloat("KY_KEY_SCROLL_STATE_TRAVEL_1", 0.0F)};
    }

    public static void clearScrollPosition(Context context) {
        AppPreferences.getInstance(context).removeKeys(new String[]{"KY_KEY_SCROLL_STATE_TRAVEL", "KY_KEY_SCROLL_STATE_TRAVEL_1"});
    }

    /**
     * Clears the scroll state first; OpenItemByKeyTask then navigates by viewId.
     */
    static void openItemByKey(BaseMainMtripActivity activity, String key, int viewId, int tripId) {
        // Every caller here passes an OfflineState's guideId, or null from GhostCityLookupTask
        // when no state was found.
        TaskRunner.execute(new OpenItemByKeyTask(key, activity, viewId, tripId));
    }
}
