package com.velbevik.dao.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velbevik.dao.model.OfflineState;
import com.velbevik.dao.services.sync.ContentUpdater;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.download.CancelToken;
import com.velbevik.offline.FileStorage;
import com.velbevik.offline.OfflineManager;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;

import org.json.JSONObject;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Installs a guide's offline data, one request at a time: it computes what is missing
 * (OfflineManager.computeDownloadStatus), then installs the guide database, the trip data, the
 * pictures, the map and the metro and street routes from the bundled assets, syncs the media files
 * and refreshes outdated content when the network allows. It also runs the content sync asked for
 * from the sync dialog. The screens follow it through local broadcasts: on the progress action
 * fbMode 122 (started), 124 (progress, BRODCAST_INFO_INTENT = {total, current}), 125 (done), 121
 * (error), 130 (a message in BRODCAST_INFO_INTENT) and 131 (the data needs a connection), with the
 * guide id in BCD_DL_HACK_FOR_CHINESE_CARACTER; at the end fbMode 122 on the data action.
 */
public class DownloadService extends IntentService implements SyncControl {

    private static final String ACTION_PROGRESS = "ba1.com.example.guides.alicante";
    private static final String ACTION_DATA_CHANGED = "ba7.com.example.guides.alicante";
    private static final String ACTION_SYNC = "com.velbevik.dao.services.action.SYNC";

    private static final String EXTRA_GUIDE_ID = "guide_id";
    private static final String EXTRA_TRIP_ID = "trip_id";
    private static final String EXTRA_BACKGROUND = "background";
    private static final String EXTRA_FORCE = "force";

    /** Requests being handled; the service queues the others. */
    private static final AtomicInteger working = new AtomicInteger();

    private CancelToken cancelToken;

    public DownloadService() {
        super("DownloadService");
    }

    /**
     * Queues the install of a guide (or of a trip's data when idTrip is positive). A background
     * download uses the network only on an unmetered connection. addCityCenter and isAirport are
     * taken from the callers, but nothing in the app says what they change in the install.
     */
    public static void start(Context activity, String guideID, boolean addCityCenter, int idTrip, boolean backgroundDownload, boolean isAirport) {
        Context context = activity.getApplicationContext();
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(EXTRA_GUIDE_ID, guideID);
        intent.putExtra(EXTRA_TRIP_ID, idTrip);
        intent.putExtra(EXTRA_BACKGROUND, backgroundDownload);
        startService(intent, context);
    }

    /**
     * Downloads what the session's guide or trip still misses.
     */
    public static void start(Context context, boolean backgroundDownload) {
        startDownload(backgroundDownload, false, context);
    }

    public static void startDownload(boolean backgroundDownload, boolean isAirport, Context context) {
        AppSession.init(context);
        start(context, AppSession.guideId, AppSession.isGhostCity(context), AppSession.getTripId(context), backgroundDownload, isAirport);
    }

    /**
     * Updates the session guide's content and downloads its new data; force skips the one-day
     * freshness check.
     */
    public static void startSync(Context context, boolean force) {
        Intent intent = new Intent(context.getApplicationContext(), DownloadService.class);
        intent.setAction(ACTION_SYNC);
        intent.putExtra(EXTRA_FORCE, force);
        startService(intent, context.getApplicationContext());
    }

    /**
     * Reruns the app sync, which also reschedules the travel jobs; syncVoyage lets it reload the
     * voyages.
     */
    public static void refreshServices(Context context, boolean syncVoyage) {
        AppSyncIntentService.start(context, syncVoyage);
    }

    public static boolean isRunning(Context context) {
        return working.get() > 0;
    }

    private static void startService(Intent intent, Context context) {
        try {
            context.startService(intent);
        } catch (IllegalStateException e) {
            // Not allowed while the app is in the background: the next screen start asks again.
            ErrorLogger.log(e, false);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        working.incrementAndGet();
        cancelToken = new CancelToken();
        try {
            if (ACTION_SYNC.equals(intent.getAction())) {
                sync(intent.getBooleanExtra(EXTRA_FORCE, false));
            } else {
                download(intent.getStringExtra(EXTRA_GUIDE_ID), intent.getIntExtra(EXTRA_TRIP_ID, -1),
                        intent.getBooleanExtra(EXTRA_BACKGROUND, false));
            }
        } catch (Exception e) {
            ErrorLogger.log(e, true);
        } finally {
            working.decrementAndGet();
        }
    }

    @Override
    public void onDestroy() {
        if (cancelToken != null) {
            cancelToken.cancel();
        }
        super.onDestroy();
    }

    private void download(String guideId, int tripId, boolean background) {
        if (StringUtils.isEmpty(guideId) && tripId <= 0) {
            // nothing to install: the screens waiting for the service are told it is done
            send(ACTION_PROGRESS, 125, new OfflineState(guideId, false, background, tripId));
            return;
        }
        Context context = getApplicationContext();
        OfflineState state = OfflineManager.computeDownloadStatus(guideId, false, tripId, background, false, context);
        if (StringUtils.isEmpty(state.guideName)) {
            state.guideName = guideId;
        }
        if (state.isComplete() && !state.hasUpdate()) {
            send(ACTION_PROGRESS, 125, state);
            return;
        }
        String warning = OfflineManager.getStorageWarning(state, new JSONObject(), context);
        if (!StringUtils.isEmpty(warning)) {
            Intent intent = newIntent(ACTION_PROGRESS, 130, state);
            intent.putExtra("BRODCAST_INFO_INTENT", warning);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            return;
        }
        boolean network = background ? CursorUtils.shouldRefresh(context) : CursorUtils.isOnline(context);

        state.running = true;
        send(ACTION_PROGRESS, 122, state);
        double total = 7;
        double step = 0;
        progress(total, step, state);

        if (!state.guideReady) {
            String databaseAsset = "data/" + FileStorage.databaseName(context);
            if (CursorUtils.assetSize(context, databaseAsset) > 0) {
                if (!installDatabase(databaseAsset, context)) {
                    fail(state, "database");
                    return;
                }
            } else if (!network) {
                // Nothing bundled: the guide data can only come from the server.
                state.running = false;
                send(ACTION_PROGRESS, 131, state);
                return;
            } else {
                state.upToDate = false;
                if (!ContentUpdater.updateContent(state, context, this, true, true)) {
                    fail(state, "content");
                    return;
                }
            }
            OfflineManager.cleanPoiDatabase(guideId, context);
            boolean installed = state.isTrip() ? OfflineManager.selectTrip(guideId, context)
                    : OfflineManager.installTripData(guideId, context);
            if (!installed) {
                fail(state, "data");
                return;
            }
        }
        progress(total, ++step, state);

        if (!state.picturesReady && isRunning()
                && !OfflineManager.installPictures(guideId, false, cancelToken, state, context)) {
            fail(state, "pictures");
            return;
        }
        progress(total, ++step, state);

        if (!state.mapReady && !state.liteMode && isRunning()
                && !OfflineManager.installMapData(cancelToken, state, context)) {
            fail(state, "map");
            return;
        }
        progress(total, ++step, state);

        if (!state.metroRoutesReady && isRunning()
                && !OfflineManager.installMetroRoutes(guideId, state, cancelToken, context)) {
            fail(state, "me_" + guideId);
            return;
        }
        progress(total, ++step, state);

        if (!state.streetRoutesReady && isRunning()
                && !OfflineManager.installStreetRoutes(guideId, context, cancelToken, state)) {
            fail(state, "st_" + guideId);
            return;
        }
        progress(total, ++step, state);

        if (!state.mediaSynced && network && isRunning()) {
            // False only when the connection dropped or the download was stopped: the rows stay
            // pending for the next run.
            OfflineManager.syncMediaFiles(state, cancelToken, context);
        }
        progress(total, ++step, state);

        if (state.hasUpdate() && network && isRunning()) {
            // The installed data stays usable when the refresh fails.
            ContentUpdater.updateContent(state, context, this, true, false);
        }
        progress(total, total, state);
        finish(state);
    }

    private void sync(boolean force) {
        Context context = getApplicationContext();
        AppSession.init(context);
        OfflineState state = OfflineManager.computeDownloadStatus(AppSession.guideId, false, AppSession.getTripId(context), false, force, context);
        if (StringUtils.isEmpty(state.guideName)) {
            state.guideName = state.guideId;
        }
        state.running = true;
        send(ACTION_PROGRESS, 122, state);
        if (ContentUpdater.updateContent(state, context, this, true, force)) {
            finish(state);
        } else {
            fail(state, "content");
        }
    }

    /**
     * Copies the bundled guide database over the current file. The open handle is closed first so
     * the next query opens the new file.
     */
    private static boolean installDatabase(String asset, Context context) {
        try {
            String name = FileStorage.databaseName(context);
            File target = new File(FileStorage.getInstance(context).databaseDir, name);
            File part = new File(target.getPath() + ".part");
            if (!CursorUtils.copy(context.getAssets().open(asset), part.getPath())) {
                part.delete();
                return false;
            }
            DatabaseHelper.getInstance(context).close();
            context.deleteDatabase(name);
            return part.renameTo(target);
        } catch (Exception e) {
            ErrorLogger.log(e, true);
            return false;
        }
    }

    private void finish(OfflineState state) {
        state.running = false;
        send(ACTION_PROGRESS, 125, state);
        send(ACTION_DATA_CHANGED, 122, state);
    }

    private void fail(OfflineState state, String part) {
        state.running = false;
        Intent intent = newIntent(ACTION_PROGRESS, 121, state);
        intent.putExtra("BRODCAST_INFO_INTENT", part);
        intent.putExtra("BRODCAST_INFO_BUNDLE_TITLE", state.guideName);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    private void progress(double total, double current, OfflineState state) {
        Intent intent = newIntent(ACTION_PROGRESS, 124, state);
        intent.putExtra("BRODCAST_INFO_INTENT", new double[]{total, current});
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    private void send(String action, int mode, OfflineState state) {
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(newIntent(action, mode, state));
    }

    private static Intent newIntent(String action, int mode, OfflineState state) {
        Intent intent = new Intent(action);
        intent.putExtra("fbMode", mode);
        intent.putExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER", state.guideId);
        return intent;
    }

    @Override
    public boolean isRunning() {
        return cancelToken != null && cancelToken.isActive();
    }

    @Override
    public void updateProgress(double[] progress, String message, OfflineState state) {
        if (state != null && progress != null && progress.length >= 2) {
            progress(progress[0], progress[1], state);
        }
    }
}
