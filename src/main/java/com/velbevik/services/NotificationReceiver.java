package com.velbevik.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.velbevik.dao.model.notification.NotificationItem;
import com.velbevik.database.Database;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.NotificationQueries;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.IntentBroadcaster;
import com.velbevik.tools.NotificationBuilder;
import com.velbevik.view.travel.GuideVoyageActivity;
import com.runawaytrips.guides.alicante.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The contextual notifications of a voyage (ZNOTIFICATION rows) are geofences valid on given days.
 * On a day with a valid notification the voyage's geofences are registered (GeofenceHelper); an
 * alarm (".action.NR") registers them again on the next such day. Entering a geofence
 * (".action.GEOFENCE") shows the stored message and marks the notification fired.
 */
public class NotificationReceiver extends BroadcastReceiver {

    private static final int ALARM_REQUEST = 147;

    static Intent buildAlarmIntent(int voyageId, Context context) {
        return ReceiverIntentFactory.create(voyageId, context.getPackageName() + ".action.NR", NotificationReceiver.class, context);
    }

    static Intent buildGeofenceIntent(int voyageId, Context context) {
        return ReceiverIntentFactory.create(voyageId, context.getPackageName() + ".action.GEOFENCE", NotificationReceiver.class, context);
    }

    /**
     * Registers the voyage's geofences now when one of its notifications is valid today, otherwise
     * sets the alarm for the next day that has one. Returns false when the voyage has none left
     * (its alarm is then cancelled and its geofences removed).
     */
    public static boolean scheduleForVoyage(int voyageId, Database db) {
        if (schedule(false, voyageId, true, db.context) || schedule(true, voyageId, false, db.context)) {
            return true;
        }
        cancelForVoyage(voyageId, db);
        return false;
    }

    public static void rescheduleAll(Context context) {
        Database db = DatabaseHelper.getInstance(context);
        ArrayList<Integer> voyageIds = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("SELECT DISTINCT ZVOYAGEID FROM ZNOTIFICATION", null)) {
            while (cursor != null && cursor.moveToNext()) {
                voyageIds.add(cursor.getInt(0));
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
        for (int voyageId : voyageIds) {
            scheduleForVoyage(voyageId, db);
        }
    }

    public static void cancelForVoyage(int voyageId, Database db) {
        IntentBroadcaster.cancel(ALARM_REQUEST, buildAlarmIntent(voyageId, db.context), db.context);
        GeofenceHelper.clear(voyageId, db.context);
    }

    /**
     * Finds the next notification date of the voyage: with nextDay the first day after the current
     * geofence window, otherwise a notification valid today. With registerNow a date already due
     * registers the geofences at once instead of setting the alarm. Returns false without a date.
     */
    public static boolean schedule(boolean nextDay, int voyageId, boolean registerNow, Context context) {
        Context appContext = context.getApplicationContext();
        Long next = NotificationQueries.findNextNotificationDate(nextDay, voyageId, DatabaseHelper.getInstance(appContext));
        if (next == null) {
            return false;
        }
        if (registerNow && next <= System.currentTimeMillis()) {
            GeofenceHelper.register(voyageId, appContext);
            return true;
        }
        AlarmManager am = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            return false;
        }
        PendingIntent pi = PendingIntent.getBroadcast(appContext, ALARM_REQUEST, buildAlarmIntent(voyageId, appContext),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        am.cancel(pi);
        CursorUtils.setAlarm(am, AlarmManager.RTC_WAKEUP, next, pi);
        return true;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ((context.getPackageName() + ".action.NR").equalsIgnoreCase(action)) {
            GeofenceHelper.register(intent.getIntExtra("VOYAGE_ID", -1), context);
        } else if ((context.getPackageName() + ".action.GEOFENCE").equalsIgnoreCase(action)) {
            GeofencingEvent event = GeofencingEvent.fromIntent(intent);
            if (event == null || event.hasError() || event.getTriggeringGeofences() == null) {
                return;
            }
            final PendingResult result = goAsync();
            final Context appContext = context.getApplicationContext();
            final List<Geofence> triggered = event.getTriggeringGeofences();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        notifyEntered(triggered, appContext);
                    } finally {
                        result.finish();
                    }
                }
            }, "NotificationReceiver").start();
        }
    }

    private static void notifyEntered(List<Geofence> triggered, Context context) {
        try {
            Database db = DatabaseHelper.getInstance(context);
            StringBuilder skus = new StringBuilder();
            ArrayList<String> ids = new ArrayList<>();
            for (Geofence geofence : triggered) {
                // The skus go into an IN list of the given queries, so quotes are doubled.
                skus.append(skus.length() > 0 ? "," : "").append('\'').append(geofence.getRequestId().replace("'", "''")).append('\'');
                ids.add(geofence.getRequestId());
            }
            String title = context.getString(R.string.app_icone_name);
            for (NotificationItem item : NotificationQueries.loadNotificationsBySku(skus.toString(), db)) {
                int notificationId = item.sku != null ? item.sku.hashCode() : 148;
                Intent activityIntent = new Intent(context, GuideVoyageActivity.class);
                activityIntent.putExtra("BRODCAST_INFO_NOTIFICATION_ID", notificationId);
                activityIntent.putExtra("NOTIFICATION_ID", notificationId);
                activityIntent.putExtra("title_key", title);
                activityIntent.putExtra("body_key", item.message);
                activityIntent.putExtra("VOYAGE_ID", (int) item.voyageId);
                NotificationBuilder.getManager(context.getString(R.string.Alert), "ALERT_CHANNEL_1", true, context)
                        .notify(notificationId, NotificationBuilder.createBuilder(title, item.message, "ALERT_CHANNEL_1",
                                NotificationBuilder.createContentIntent(activityIntent, notificationId, context), context).build());
            }
            NotificationQueries.markFired(skus.toString(), db);
            // A fired notification is shown once.
            GeofenceHelper.remove(ids, context);
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
    }
}
