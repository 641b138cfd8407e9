/*
 * Refreshes guide content in two ways. runSyncTasks queues separate tasks on the
 * AppSyncIntentService for user settings, global config and, per SKU of the current guide, POI,
 * hangover and feed data, then finishes the service with a code based on its result. updateContent
 * runs the same syncs inline with progress reporting, and then may download the guide itself. Both
 * use a SyncState with forceUpdate set. Progress is sent as a {total, step} pair that grows as the
 * work becomes known.
 */
package com.velbevik.dao.services.sync;

import android.content.Context;

import com.velbevik.database.DaoFactory;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.dao.model.OfflineState;
import com.velbevik.dao.services.AppSyncIntentService;
import com.velbevik.dao.services.SyncControl;
import com.velbevik.guide.CityQueries;
import com.velbevik.guide.GuideQueries;
import com.velbevik.guide.Picture;
import com.velbevik.net.SyncState;
import com.velbevik.offline.FileStorage;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.FileUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.Tracer;
import com.velbevik.util.DateUtils;
import com.runawaytrips.guides.alicante.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Updates content on the client (eg, guide data and images)
 */
public class ContentUpdater {
    /**
     * Queues the sync tasks on the service and reports the result.
     * @param service parent intent to post status messages to
     */
    public static void runSyncTasks(final AppSyncIntentService service) {

        // forceUpdate is set on the service's shared state before any task is queued, so every
        // queued task sees it.
        final SyncState state = service.getSyncState();
        state.forceUpdate = true;

        // get all SKU's of the current guide
        DatabaseHelper db = DatabaseHelper.getInstance(service.getApplicationContext());
        // AppSession.init runs before AppSession.guideId is read on the next line.
        AppSession.init(service.getApplicationContext());
        ArrayList<String> skus = CityQueries.listSkusByGuide(db, AppSession.guideId);

        // Queued tasks run later on the service. done is always true after run, whatever the sync
        // call returned.
        service.queue(new AppSyncIntentService.SyncTask("") {
            @Override
            public final void run() {
                done = state.syncUserSettings();
                done = true;
            }
        });

        service.queue(new AppSyncIntentService.SyncTask("") {
            @Override
            public final void run() {
                done = state.syncGlobalConfig();
                done = true;
            }
        });

        // then, for each sku, queue its content sync tasks
        for (final String sku : skus) {
            // Cancellation is checked only while queuing, so tasks that were already queued stay
            // queued.
            if (AppSyncIntentService.isCancelled()) {
                break;
            }
            service.queue(new AppSyncIntentService.SyncTask("") {
                @Override
                public final void run() {
                    done = state.syncPoi(sku);
                    done = true;
                }
            });
            service.queue(new AppSyncIntentService.SyncTask("") {
                @Override
                public final void run() {
                    done = state.syncHangover(sku);
                    done = true;
                }
            });
            service.queue(new AppSyncIntentService.SyncTask("") {
                @Override
                public final void run() {
                    done = state.syncFeed(sku);
                    done = true;
                }
            });
        }

        // report the result and wrap up
        int result = service.getResultCode();
        // The result code is read right after queuing. Mapping: -1 finishes with 122, 0 with 125,
        // and any other value with 121. An inactive service is not finished at all.
        if (service.isRunning()) {
            if (result != -1) {
                if (result == 0) {
                    service.finish(125, -1);
                    return;
                } else {
                    service.finish(121, -1);
                    return;
                }
            }
            service.finish(122, -1);
        }
    }

    /**
     * Returns false when the database is unavailable, when updateGuide reports failure, or when a
     * throwable escapes. It returns true when the update is skipped, already up to date, or
     * completed.
     */
    public static boolean updateContent(OfflineState offlineState, Context context, SyncControl syncControl, boolean downloadGuide, boolean force) {
        AppPreferences appSettings2 = AppPreferences.getInstance(context);
        DatabaseHelper db;
        try {
            db = DatabaseHelper.getInstance(context);
        } catch (Throwable th) {
            ErrorLogger.log(th, true);
            return false;
        }
        try {
            try {
                String string = context.getString(R.string.Updating_Content);
                syncControl.updateProgress(new double[]{18.0d, 0.0d}, string, offlineState);
                // skip if the content was updated within the last day, unless forced
                if (!force && DateUtils.absDaysBetween(GuideQueries.getUserUpdateTimestamp(offlineState.guideId, db), System.currentTimeMillis()) <= 1.0d) {
                    return true;
                }
                // The base plan is 18 progress steps; the SKU work and the guide download add to
                // it.
                int total = 18;
                int step;
                if (offlineState.isAvailable()) {
                    SyncState syncState = new SyncState(db, context);
                    syncState.forceUpdate = true;
                    syncControl.updateProgress(new double[]{18.0d, 1.0d}, string, offlineState);
                    FileUtils.delete(new File(FileStorage.getInstance(context).getCacheDir()));
                    syncControl.updateProgress(new double[]{18.0d, 2.0d}, string, offlineState);
                    syncState.syncGlobalConfig();
                    syncControl.updateProgress(new double[]{18.0d, 3.0d}, string, offlineState);
                    syncState.syncUserSettings();
                    syncControl.updateProgress(new double[]{18.0d, 4.0d}, string, offlineState);
                    ArrayList<String> listSkusByGuide = CityQueries.listSkusByGuide(db, offlineState.guideId);
                    // Each SKU reserves 5 steps but advances step by only 3. With 3 SKUs, total is
                    // 18 + 15 = 33 and step runs from 6 to 15.
                    total = 18 + listSkusByGuide.size() * 5;
                    step = 6;
                    syncControl.updateProgress(new double[]{total, 5.0d}, string, offlineState);

                    for (String sku : listSkusByGuide) {
                        // Running state and connectivity are checked before each of the three
                        // syncs; a break skips all remaining SKUs.
                        if (!syncControl.isRunning() || !CursorUtils.isOnline(context)) {
                            break;
                        }
                        syncControl.updateProgress(new double[]{total, step++}, string, offlineState);
                        syncState.syncPoi(sku);
                        if (!syncControl.isRunning() || !CursorUtils.isOnline(context)) {
                            break;
                        }
                        syncControl.updateProgress(new double[]{total, step++}, string, offlineState);
                        syncState.syncHangover(sku);
                        if (!syncControl.isRunning() || !CursorUtils.isOnline(context)) {
                            break;
                        }
                        syncControl.updateProgress(new double[]{total, step}, string, offlineState);
                        syncState.syncFeed(sku);
                        step++;
                    }
                } else {
                    // Preloaded content skips every sync above and starts counting at step 1.
                    step = 1;
                }
                // Content that is already up to date returns true after the syncs, without
                // downloading the guide.
                if (offlineState.upToDate) {
                    return true;
                }
                new Tracer();
                if (downloadGuide) {
                    try {
                        DaoFactory factory = DaoFactory.getInstance(context);
                        boolean updated = true;
                        if (!StringUtils.isEmpty(offlineState.guideId) && offlineState.isAvailable()) {
                            // 20 more steps are reserved for the guide download, and updateGuide
                            // receives the current {total, step} pair to report its own progress.
                            total += 20;
                            syncControl.updateProgress(new double[]{total, step++}, string, offlineState);
                            if (offlineState.isAvailable()) {
                                updated = factory.updateGuide(new String[]{appSettings2.locale.getLanguage()}, offlineState.guideId,
                                        FileStorage.getInstance(context).guidesDir, offlineState.upToDate, AppSettings.isPremium(),
                                        offlineState.withMedia, !offlineState.liteMode, offlineState, syncControl,
                                        new double[]{total, step++});
                            }
                        }
                        // A false from updateGuide yields false. An exception in this block is
                        // logged and the method also returns false.
                        if (!updated) {
                            return false;
                        }
                        syncControl.updateProgress(new double[]{total, step}, string, offlineState);
                        Picture.updatePoiPictureNames(db);
                    } catch (Exception e) {
                        ErrorLogger.log(e, false);
                        return false;
                    }
                }
                AppSettings.isPremium();
                // Reporting step equal to total marks the progress as complete.
                syncControl.updateProgress(new double[]{total, total}, string, offlineState);
                return true;
            } catch (Throwable th) {
                // After this is logged, the finally block runs and the method falls through to
                // return false.
                ErrorLogger.log(th, true);
            } finally {
                // The timestamp is stored in seconds on every exit from the inner try, including
                // the early returns.
                GuideQueries.setUserUpdate(System.currentTimeMillis() / 1000L, offlineState.guideId, db);
            }
        } catch (Throwable th) {
            ErrorLogger.log(th, true);
            return false;
        }

        return false;
    }

    /**
     * Always returns true.
     */
    public static boolean isAvailable() {
        return true;
    }
}
