/*
 * Arms and delivers two location reminders per cruise id: ".action.CR" to head back to the ship
 * and ".action.CR.T" to head back to a saved location. The schedule methods cancel any earlier
 * alarm, store the target time in AppPreferences under per-id keys read back by getSavedTime and
 * getSavedReturnTime, and set an RTC_WAKEUP broadcast to this receiver. The cancel methods remove
 * the key and the PendingIntent. onReceive posts a notification on channel ALERT_SHIP_1 that opens
 * GuideVoyageActivity with the marker string. Every PendingIntent and notification uses 143, so
 * only the action (plus whatever ReceiverIntentFactory adds) tells the alarms apart, and a newer
 * notification replaces an older one.
 */
package com.velbevik.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.IntentBroadcaster;
import com.velbevik.tools.NotificationBuilder;
import com.velbevik.view.travel.GuideVoyageActivity;
import com.runawaytrips.guides.alicante.R;

import java.util.Calendar;

public class CruiseReceiver extends BroadcastReceiver {
    /**
     * A non-positive id returns -1 without reading preferences. -1 is also returned when nothing
     * was saved or the key was cleared. Id 7, for example, reads "key.SAVE_TIME_7".
     */
    public static long getSavedTime(final int cruiseId, final Context context) {
        return cruiseId <= 0 ? -1
                : AppPreferences.getInstance(context).getLong(savedTimeKey(cruiseId), -1);
    }

    private static String savedTimeKey(final int cruiseId) {
        return "key.SAVE_TIME_" + cruiseId;
    }

    /**
     * Same rules as getSavedTime, but reads the return key, so id 7 reads
     * "key.SAVE_TIME_T_TIME_7".
     */
    public static long getSavedReturnTime(final int cruiseId, final Context context) {
        return cruiseId <= 0 ? -1
                : AppPreferences.getInstance(context)
                        .getLong(returnTimeKey(cruiseId), -1);
    }

    private static String returnTimeKey(final int cruiseId) {
        return "key.SAVE_TIME_T_TIME_" + cruiseId;
    }

    public static void scheduleVoyageAlarm(final int cruiseId,
                                           final long cruiseTimeMillis,
                                           final org.mapsforge.a.a.a_2 shipMarker,
                                           final Context context) {
        try {
            // Cancelling clears the stored time first, so the save further down leaves the key
            // holding only the new time.
            cancelVoyageAlarm(cruiseId, context);
            final Intent intent = buildVoyageIntent(cruiseId, context);
            // A null marker throws here, and the catch logs it. Nothing is then armed and the
            // stored time stays cleared.
            intent.putExtra("BRODCAST_INFO_INTENT", shipMarker.k());
            final AlarmManager am =
                    (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Without an AlarmManager the method returns after the cancel, so the stored time is
            // already removed and nothing is armed.
            if (am == null) {
                return;
            }
            // The fixed request code 143 with FLAG_UPDATE_CURRENT reuses any matching
            // PendingIntent and replaces its extras with the new marker.
            final PendingIntent pi = PendingIntent.getBroadcast(context, 143, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            final Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(cruiseTimeMillis);
            saveVoyageTime(cruiseTimeMillis, cruiseId, context);
            // An alarm set for an equal PendingIntent is cancelled before the new one is set.
            am.cancel(pi);
            CursorUtils.setAlarm(am, AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
        } catch (final Exception e) {
            ErrorLogger.log(e, false);
        }
    }

    /**
     * The stored time is removed even when AlarmManager is unavailable.
     */
    public static void cancelVoyageAlarm(final int cruiseId, final Context context) {
        clearVoyageTime(cruiseId, context);
        final AlarmManager am =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            return;
        }
        // The intent is built exactly as when scheduling, so the PendingIntent matches and the
        // cancel reaches the armed alarm.
        final Intent intent = buildVoyageIntent(cruiseId, context);
        final PendingIntent pi = PendingIntent.getBroadcast(context, 143, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pi);
    }

    private static Intent buildVoyageIntent(final int cruiseId, final Context context) {
        return ReceiverIntentFactory.create(
                cruiseId, context.getPackageName() + ".action.CR", CruiseReceiver.class, context);
    }

    private static void saveVoyageTime(final long cruiseTimeMillis,
                                       final int cruiseId,
                                       final Context context) {
        AppPreferences.getInstance(context).putLong(savedTimeKey(cruiseId), cruiseTimeMillis);
    }

    private static void clearVoyageTime(final int cruiseId, final Context context) {
        AppPreferences.getInstance(context).remove(savedTimeKey(cruiseId));
    }

    public static void scheduleReturnAlarm(final int cruiseId,
                                           final long cruiseTimeMillis,
                                           final org.mapsforge.a.a.a_2 iconDataSource,
                                           final Context context) {
        try {
            cancelReturnAlarm(cruiseId, context);
            final Intent intent = buildReturnIntent(cruiseId, context);
            intent.putExtra("BRODCAST_INFO_INTENT", iconDataSource.k());
            final AlarmManager am =
                    (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (am == null) {
                return;
            }
            final PendingIntent pi = PendingIntent.getBroadcast(context, 143, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            final Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(cruiseTimeMillis);
            // The return alarm writes its time under both the voyage key and the return key, so
            // getSavedTime reports it as well afterwards.
            saveVoyageTime(cruiseTimeMillis, cruiseId, context);
            AppPreferences.getInstance(context)
                    .putLong(returnTimeKey(cruiseId), cruiseTimeMillis);
            am.cancel(pi);
            CursorUtils.setAlarm(am, AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
        } catch (final Exception e) {
            ErrorLogger.log(e, false);
        }
    }

    public static void cancelReturnAlarm(final int cruiseId, final Context context) {
        // This clears only the return key; the voyage key written by scheduleReturnAlarm is left
        // alone.
        clearReturnTime(cruiseId, context);
        final AlarmManager am =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            return;
        }
        final Intent intent = buildReturnIntent(cruiseId, context);
        final PendingIntent pi = PendingIntent.getBroadcast(context, 143, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pi);
    }

    private static Intent buildReturnIntent(final int cruiseId, final Context context) {
        return ReceiverIntentFactory.create(cruiseId,
                context.getPackageName() + ".action.CR.T", CruiseReceiver.class, context);
    }

    private static void clearReturnTime(final int cruiseId, final Context context) {
        AppPreferences.getInstance(context).remove(returnTimeKey(cruiseId));
    }

    public static void cancelAllVoyageAlarms(final Context context) {
        cancelVoyageAlarms(-1, context);
    }

    /**
     * This clears the voyage time and cancels both actions through IntentBroadcaster with the
     * shared request code 143.
     */
    public static void cancelVoyageAlarms(final int cruiseId, final Context context) {
        clearVoyageTime(cruiseId, context);
        IntentBroadcaster.cancel(143, buildVoyageIntent(cruiseId, context), context);
        IntentBroadcaster.cancel(143, buildReturnIntent(cruiseId, context), context);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        try {
            if ((context.getPackageName() + ".action.CR").equalsIgnoreCase(intent.getAction())) {
                final String shipMarkerJson =
                        intent.getStringExtra("BRODCAST_INFO_INTENT");
                // Title and body come from string resources. Only the marker string is taken from
                // the broadcast.
                final String brodcastInfoBundleTitle = context.getString(R.string.Cruise);
                final String bodyMessage =
                        context.getString(R.string.It_s_time_to_head_back_to_your_ship__);
                final Intent activityIntent =
                        new Intent(context, GuideVoyageActivity.class);
                activityIntent.putExtra("fbMode", 1122356);
                activityIntent.putExtra("BRODCAST_INFO_INTENT", shipMarkerJson);
                activityIntent.putExtra("BRODCAST_INFO_NOTIFICATION_ID", 143);
                activityIntent.putExtra("NOTIFICATION_ID", 143);
                activityIntent.putExtra("title_key", brodcastInfoBundleTitle);
                // Only the ship branch sets ACTION_VIEW; the saved-location branch leaves the
                // activity intent's action unset.
                activityIntent.setAction(Intent.ACTION_VIEW);
                activityIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                // CLEAR_TOP finishes any activities stacked above an existing GuideVoyageActivity,
                // so the tap returns to that instance.
                activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                final PendingIntent activityContentIntent =
                        NotificationBuilder.createContentIntent(activityIntent, 0, context);
                // Both branches post under id 143, so a ship alert and a saved-location alert
                // replace each other.
                NotificationBuilder.getManager(
                        context.getString(R.string.Route), "ALERT_SHIP_1", true, context)
                        .notify(143, NotificationBuilder.createBuilder(
                                brodcastInfoBundleTitle,
                                bodyMessage,
                                "ALERT_SHIP_1",
                                activityContentIntent,
                                context)
                                .build());
            } else if ((context.getPackageName() + ".action.CR.T")
                    .equalsIgnoreCase(intent.getAction())) {
                final String shipMarkerJson =
                        intent.getStringExtra("BRODCAST_INFO_INTENT");
                final String brodcastInfoBundleTitle = context.getString(R.string.app_icone_name);
                final String bodyMessage = context.getString(
                        R.string.It_s_time_to_head_back_to_your_saved_location__);
                final Intent activityIntent =
                        new Intent(context, GuideVoyageActivity.class);
                activityIntent.putExtra("fbMode", 1122357);
                activityIntent.putExtra("BRODCAST_INFO_INTENT", shipMarkerJson);
                activityIntent.putExtra("BRODCAST_INFO_NOTIFICATION_ID", 143);
                activityIntent.putExtra("NOTIFICATION_ID", 143);
                activityIntent.putExtra("title_key", brodcastInfoBundleTitle);
                activityIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                final PendingIntent activityContentIntent =
                        NotificationBuilder.createContentIntent(activityIntent, 0, context);
                NotificationBuilder.getManager(
                        context.getString(R.string.Route), "ALERT_SHIP_1", true, context)
                        .notify(143, NotificationBuilder.createBuilder(
                                brodcastInfoBundleTitle,
                                bodyMessage,
                                "ALERT_SHIP_1",
                                activityContentIntent,
                                context)
                                .build());
            }
        } catch (final Exception e) {
            // Any failure is logged and the broadcast ends without rethrowing.
            ErrorLogger.log(e, false);
        }
    }
}
