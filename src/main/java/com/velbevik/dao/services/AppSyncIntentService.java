package com.velbevik.dao.services;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velbevik.dao.model.OfflineState;
import com.velbevik.dao.services.sync.ContentSync;
import com.velbevik.dao.services.sync.ContentUpdater;
import com.velbevik.dao.services.sync.FlightSync;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.Journal;
import com.velbevik.net.SyncState;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.view.trip.TripSync;

import java.util.ArrayList;

/**
 * The app's background sync: it restarts the travel jobs (FlightSync.runSync), queues the upload of
 * the user's shared pictures and the content syncs of the session guide (ContentUpdater.runSyncTasks),
 * syncs the shared journal when it syncs automatically (ContentSync.syncGuides), then runs the
 * queued tasks one after the other. Its end is broadcast on the data action with the
 * fbMode given to finish (122 when data may have changed) and the request code in rq_code.
 */
public class AppSyncIntentService extends IntentService implements SyncControl {

    private static final String ACTION_DATA_CHANGED = "ba7.com.example.guides.alicante";
    private static final String EXTRA_SYNC_VOYAGE = "sync_voyage";

    private static volatile boolean cancelled;

    private final ArrayList<SyncTask> tasks = new ArrayList<SyncTask>();
    private SyncState syncState;
    private int resultCode;
    private boolean finished;
    private int finishMode;
    private int finishRequest;

    /**
     * A unit of sync work, run by the service after the queuing; a task may record in done that it
     * completed.
     */
    public abstract static class SyncTask implements Runnable {
        public final String name;
        protected boolean done;

        public SyncTask(String name) {
            this.name = name;
        }
    }

    public AppSyncIntentService() {
        super("AppSyncIntentService");
    }

    public static void start(Context context, boolean syncVoyage) {
        Intent intent = new Intent(context.getApplicationContext(), AppSyncIntentService.class);
        intent.putExtra(EXTRA_SYNC_VOYAGE, syncVoyage);
        try {
            context.getApplicationContext().startService(intent);
        } catch (IllegalStateException e) {
            // Not allowed while the app is in the background.
            ErrorLogger.log(e, false);
        }
    }

    /**
     * True once the system stopped the service: what is not queued yet is left out.
     */
    public static boolean isCancelled() {
        return cancelled;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        cancelled = false;
        finished = false;
        finishMode = -1;
        resultCode = Activity.RESULT_OK;
        tasks.clear();
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        syncState = new SyncState(db, context);
        boolean syncVoyage = intent != null && intent.getBooleanExtra(EXTRA_SYNC_VOYAGE, false);
        try {
            FlightSync.runSync(this, this, context, syncVoyage);
            TripSync.uploadPictures(db, this);
            ContentUpdater.runSyncTasks(this);
            if (Journal.hasSyncableJournal(context)) {
                ContentSync.syncGuides(true, true, context);
            }
            for (int i = 0; i < tasks.size() && !cancelled; i++) {
                SyncTask task = tasks.get(i);
                try {
                    task.run();
                } catch (Exception e) {
                    ErrorLogger.log(e, false);
                    resultCode = Activity.RESULT_FIRST_USER;
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e, true);
        } finally {
            tasks.clear();
        }
        if (finishMode != -1) {
            broadcast(new Intent(ACTION_DATA_CHANGED), finishMode, finishRequest);
        }
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    public SyncState getSyncState() {
        return syncState;
    }

    public void queue(SyncTask task) {
        tasks.add(task);
    }

    /**
     * Activity.RESULT_OK while nothing failed, RESULT_CANCELED once stopped, RESULT_FIRST_USER
     * after a failed task.
     */
    public int getResultCode() {
        return cancelled ? Activity.RESULT_CANCELED : resultCode;
    }

    /**
     * Ends the sync with this fbMode: nothing more is queued, and the mode is broadcast once the
     * queued tasks have run.
     */
    public void finish(int mode, int requestCode) {
        finished = true;
        finishMode = mode;
        finishRequest = requestCode;
    }

    public void broadcast(Intent intent, int mode, int requestCode) {
        intent.putExtra("fbMode", mode);
        intent.putExtra("rq_code", requestCode);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    @Override
    public boolean isRunning() {
        return !cancelled && !finished;
    }

    @Override
    public void updateProgress(double[] progress, String message, OfflineState state) {
        // The app sync runs unseen: only its end is broadcast.
    }
}
