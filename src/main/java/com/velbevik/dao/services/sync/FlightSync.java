/*
 * Holds helpers for the app sync service: rescheduling the travel jobs, deciding when contextual
 * notifications need rescheduling, and sending local broadcasts on one action with an fbMode
 * extra. runSync always ends with the travel jobs cancelled and scheduled again. Its failure path
 * also logs the error, may run the voyage sync, requests fine location permission and reports to
 * the service.
 */
package com.velbevik.dao.services.sync;

import android.Manifest;
import android.content.Context;
import android.content.Intent;

import com.velbevik.database.Database;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.dao.services.AppSyncIntentService;
import com.velbevik.dao.services.EventIntentService;
import com.velbevik.dao.services.SyncControl;
import com.velbevik.dao.services.TravelJobService;
import com.velbevik.guide.ContextualNotificationWriter;
import com.velbevik.offline.VoyageSync;
import com.velbevik.format.FormatLocales;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.PermissionUtils;
import com.velbevik.tools.Tracer;

import org.json.JSONObject;

/**
 * Job scheduling, notification rescheduling and sync broadcasts.
 */
public class FlightSync {
    /**
     * One shared Intent is used for the service and full-sync broadcasts. broadcastVoyage builds a
     * new Intent with the same action instead.
     */
    private static final Intent broadcastIntent = new Intent("ba7.com.example.guides.alicante");

    /**
     * Starts the app sync service, which runs runSync.
     */
    public static void start(Context context) {
        AppSyncIntentService.start(context, true);
    }

    /**
     * Restarts the travel jobs. If that fails, the voyage sync is run, the location permission
     * is requested and the service is notified.
     * @param service Parent sync service (for notifying about completion)
     * @param control Sync control interface (for checking if the job should be stopped)
     * @param context App context
     * @param syncVoyage whether the voyage sync may run
     */
    public static void runSync(AppSyncIntentService service, SyncControl control, Context context, boolean syncVoyage) {
        new Tracer();
        DatabaseHelper.getInstance(context);
        // If stopAll or check throws, the catch below takes over the rescheduling.
        try {
            TravelJobService.stopAll();
            AppSettings.isPremium();
        } catch (Throwable e) {
            try {
                ErrorLogger.log(e, false);
            } finally {
                TravelJobService.cancel(context);
                TravelJobService.schedule(context);
            }

            // The voyage sync runs only when the caller allows it and the control still reports
            // running.
            if (syncVoyage && control.isRunning()) {
                VoyageSync.init();
            }

            PermissionUtils.request(context, Manifest.permission.ACCESS_FINE_LOCATION);

            // The service receives the shared intent together with the codes 502 and 16.
            service.broadcast(broadcastIntent, 502, 16);
            // This return skips the reschedule below, so the jobs are cancelled and scheduled
            // exactly once on either path.
            return;
        }
        TravelJobService.cancel(context);
        TravelJobService.schedule(context);
    }

    /**
     * Compares the stored update timestamp of the contextual notifications with the one computed
     * from the remote data and requests a reschedule when they differ.
     * @param id Item id
     * @param json Remote data
     * @param db Database reference
     * @param context App context
     */
    public static void rescheduleIfChanged(int id, JSONObject json, Database db, Context context) {
        // The key is built per item; for id 7 it is SCHEDULE_LNUD_7. A missing key reads as 0, so
        // any nonzero written timestamp triggers a reschedule on the first run.
        long lastUpdate = AppPreferences.getInstance(db.context).getLong(String.format(FormatLocales.locale, "SCHEDULE_LNUD_%d", Integer.valueOf(id)), 0L);
        long written = ContextualNotificationWriter.write(db.context, id, json.optJSONArray("contextual_notifications"));
        if (written != lastUpdate) {
            // A reschedule is requested only when the freshly written timestamp differs from the
            // stored one.
            EventIntentService.reschedule(context, id);
        }
    }

    /**
     * Broadcast (ie, local notification) that a full sync has completed
     * @param context App context
     */
    public static void broadcastFullSync(Context context) {
        Intent intent = broadcastIntent;
        // The full-sync broadcast sets fbMode to 122 and rq_code to 16 on the shared intent.
        intent.putExtra("fbMode", 122);
        intent.putExtra("rq_code", 16);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Broadcast (ie, local notification) an update for the given voyage
     * @param context App context
     * @param voyageId Voyage ID
     */
    public static void broadcastVoyage(Context context, int voyageId) {
        Intent intent = new Intent("ba7.com.example.guides.alicante");
        // The voyage broadcast uses fbMode 8 and carries the voyage id.
        intent.putExtra("fbMode", 8);
        intent.putExtra("VOYAGE_ID", voyageId);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
