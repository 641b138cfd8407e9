/*
 * Schedules and delivers flight check-in alerts. rescheduleFlightChecks reads transport rows,
 * cancels each row's two alarms and re-arms them through armFlightChecks as RTC_WAKEUP broadcasts
 * back to this receiver: ".action.CFR" when check-in opens and ".action.CFRL" as a reminder.
 * onReceive turns either broadcast into a notification that opens BookingActivity, then schedules
 * a ".action.CANCEL_NOTIFICATION" broadcast about an hour after departure, which removes that
 * notification by id. On boot it only calls EventIntentService.schedule. The extra keys written in
 * armFlightChecks are read back by the same strings in onReceive, so both sides must change
 * together.
 */
package com.velbevik.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;

import com.velbevik.database.DatabaseHelper;
import com.velbevik.dao.services.EventIntentService;
import com.velbevik.guide.DestinationQueries;
import com.velbevik.offline.BitmapBlurrer;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.DateFormats;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.IntentBroadcaster;
import com.velbevik.tools.NotificationBuilder;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseParseActivity;
import com.velbevik.view.fragment.travel.AirlineCheckInUtil;
import com.velbevik.view.fragment.travel.ReservationHelper;
import com.velbevik.view.travel.TravelNavigator;
import com.velbevik.view.web.BookingActivity;
import com.runawaytrips.guides.alicante.R;

import org.json.JSONObject;

public class CheckingFlightReceiver extends BroadcastReceiver {
    public static void clearFlightChecks() {
        AppSettings.reset();
    }

    /**
     * The check and reminder intents differ only in action. Android treats PendingIntents with
     * different actions as distinct, so both alarms can use the row id as request code without one
     * replacing the other.
     */
    private static Intent buildCheckIntent(final int transportId, final Context context) {
        return ReceiverIntentFactory.create(
                transportId, context.getPackageName() + ".action.CFR", CheckingFlightReceiver.class, context);
    }

    private static Intent buildReminderIntent(final int transportId, final Context context) {
        return ReceiverIntentFactory.create(
                transportId, context.getPackageName() + ".action.CFRL", CheckingFlightReceiver.class, context);
    }

    public static void rescheduleAllFlightChecks(final Context context) {
        rescheduleFlightChecks(-1, context);
    }

    /**
     * For each row it cancels the broadcasts for both actions under the row id from column 0, then
     * arms them again (armFlightChecks). A transportId of -1 means every transport, and the intents are then rebuilt
     * from each row's column 1. A null cursor is tolerated, and failures are logged rather than
     * thrown.
     */
    public static void rescheduleFlightChecks(final int transportId, final Context context) {
        try (Cursor cursor = DestinationQueries.queryTransportDestinations(
                transportId, DatabaseHelper.getInstance(context))) {
            // These intents serve every row when a single transport is asked for. Only the -1 case
            // rebuilds them per row from column 1.
            Intent reminderIntent = buildReminderIntent(transportId, context);
            Intent checkIntent = buildCheckIntent(transportId, context);
            while (cursor != null && cursor.moveToNext()) {
                final int id = cursor.getInt(0);
                if (transportId == -1) {
                    final int transportIdFromCursor = cursor.getInt(1);
                    reminderIntent = buildReminderIntent(transportIdFromCursor, context);
                    checkIntent = buildCheckIntent(transportIdFromCursor, context);
                }
                // Cancelling comes before arming. A row whose flight has lost its link or
                // departure stays cancelled, because armFlightChecks then returns without setting
                // anything.
                IntentBroadcaster.cancel(id, reminderIntent, context);
                IntentBroadcaster.cancel(id, checkIntent, context);
                // Column 1 goes in as the voyage id for the visits lookup. Any exception thrown
                // inside ends the loop at the catch below, so later rows are not re-armed.
                armFlightChecks(id, cursor.getInt(1), checkIntent, reminderIntent, context);
            }
        } catch (final Exception e) {
            ErrorLogger.log(e, false);
        }
    }

    /**
     * Arms the row's check-in alarm (the airline's pre-check-in hours before departure) and its
     * reminder (three hours before departure), for a flight with an online check-in link that has
     * not left yet.
     */
    private static void armFlightChecks(final int id, final int voyageId, final Intent check, final Intent reminder,
                                        final Context context) throws Exception {
        // When no value is stored, flight stays null and is handed to getCheckInLink as null.
        final String json = DestinationQueries.queryVisitsValue(DatabaseHelper.getInstance(context), id, voyageId);
        final JSONObject flight = json != null ? new JSONObject(json) : null;
        final String link = AirlineCheckInUtil.getCheckInLink(context, flight);
        // Without a check-in link or a departure string nothing is armed, and the cancels done by
        // the caller stand.
        if (StringUtils.isBlank(link) || StringUtils.isEmpty(flight.optString("departure"))) {
            return;
        }
        // A departure that does not match the format throws a ParseException, which propagates to
        // the caller's catch.
        final long departure = DateFormats.dateTimeFormat().parse(flight.optString("departure")).getTime();
        final int hours = AirlineCheckInUtil.getPreCheckInHours(flight);
        final String title = ReservationHelper.getTransportTitle(flight, context);
        final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // For example, with hours = 24 the check fires at departure minus 86,400,000 ms and the
        // reminder at departure minus 10,800,000 ms. The 1000L factor makes the product long
        // before it can grow large.
        final long[] times = {departure - hours * 60 * 60 * 1000L, departure - 3 * 60 * 60 * 1000L};
        final Intent[] intents = {check, reminder};
        for (int n = 0; n < 2; n++) {
            // The skip tests departure itself, not the slot's own time. A slot whose time has
            // already passed, for a flight still ahead, is clamped to now below and fires at once.
            if (EventIntentService.millisUntil(departure) <= 0) {
                continue;
            }
            // These keys are read back in onReceive. The body is the "check-in available N hours
            // before" text for the check alarm and "departure_city - arrival_city" for the
            // reminder.
            intents[n].putExtra("TITLE_KEY", title).putExtra("START_DATE_TZR", departure).putExtra("TRANSPORT_ID_KET", id)
                    .putExtra("ONLINE_CHECKING_URL", link)
                    .putExtra("body_key", n == 0 ? context.getString(R.string.Flight_check_in_is_available_STRING_hours_before_departure, "" + hours)
                            : flight.optString("departure_city") + " - " + flight.optString("arrival_city"));
            // Math.max keeps past times from being scheduled in the past. FLAG_UPDATE_CURRENT
            // replaces the extras of a matching PendingIntent that already exists.
            CursorUtils.setAlarm(am, AlarmManager.RTC_WAKEUP, Math.max(times[n], System.currentTimeMillis()),
                    PendingIntent.getBroadcast(context, id, intents[n], PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
    }

    /**
     * Both ids are read as strings, and a missing or non-numeric value becomes -1. With both
     * positive the transport opens; with only the voyage positive the voyage opens; otherwise
     * nothing happens. Malformed JSON is logged and not thrown.
     */
    public static void openTransportFromJson(final String json, BaseParseActivity context) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            int transportId =
                    StringUtils.toInt(jsonObject.optString("transport_id"), -1);
            int voyageId =
                    StringUtils.toInt(jsonObject.optString("voyage_id"), -1);
            if (voyageId > 0 && transportId > 0) {
                TravelNavigator.openTransportById(context, voyageId, transportId);
            } else if (voyageId > 0) {
                BitmapBlurrer.openVoyage(voyageId, context);
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Actions carry the package-name prefix and are compared case-insensitively.
        if ((context.getPackageName() + ".action.CANCEL_NOTIFICATION")
                .equalsIgnoreCase(intent.getAction())) {
            // A missing extra gives -1 as the id to cancel.
            NotificationBuilder.cancelNotification(intent.getIntExtra("NOTIFICATION_ID", -1), context);
        } else if (Intent.ACTION_BOOT_COMPLETED.equalsIgnoreCase(intent.getAction())) {
            // AlarmManager alarms do not survive a reboot. This branch arms nothing itself and
            // only calls EventIntentService.schedule.
            EventIntentService.schedule(context, 10);
        } else if ((context.getPackageName() + ".action.CFR").equalsIgnoreCase(intent.getAction())) {
            final String brodcastInfoBundleTitle = intent.getStringExtra("TITLE_KEY");
            final String bodyMessage = intent.getStringExtra("body_key");
            final long startTzReservation = intent.getLongExtra("START_DATE_TZR", -1);
            // The transport id, defaulting to 0, is the notification id. A later alert for the
            // same transport therefore replaces this one, and scheduleAlarm uses the same id to
            // cancel it.
            final int transportId = intent.getIntExtra("TRANSPORT_ID_KET", 0);
            final String checkingUrl = intent.getStringExtra("ONLINE_CHECKING_URL");
            final Intent intentActivity = new Intent(context, BookingActivity.class);
            intentActivity.putExtra("fbMode", 1125);
            intentActivity.putExtra("TRANSPORT_ID_KET", transportId);
            intentActivity.putExtra("NOTIFICATION_ID", transportId);
            intentActivity.putExtra("url_web_view_key", checkingUrl);
            intentActivity.putExtra("title_key", brodcastInfoBundleTitle);
            intentActivity.putExtra("is_load_web_view_key", true);
            intentActivity.putExtra("BRODCAST_INFO_BUNDLE_TITLE", bodyMessage);
            // Id and URL are joined with "###", so transport 42 gives "42###" followed by the URL.
            intentActivity.putExtra("BRODCAST_INFO_INTENT", transportId + "###" + checkingUrl);
            // The same PendingIntent serves both as the tap target and as the "Online check-in"
            // action button.
            final PendingIntent activityContentIntent =
                    NotificationBuilder.createContentIntent(intentActivity, 0, context);
            NotificationBuilder.getManager(
                    context.getString(R.string.Alert), "ALERT_CHANNEL_1", true, context)
                    .notify(transportId, NotificationBuilder.createBuilder(
                            brodcastInfoBundleTitle,
                            bodyMessage,
                            "ALERT_CHANNEL_1",
                            activityContentIntent,
                            context)
                            .addAction(R.drawable.flight_notification,
                                    context.getString(R.string.Online_check_in),
                                    activityContentIntent)
                            .build());
            // This is an elapsed-realtime deadline, matching ELAPSED_REALTIME_WAKEUP in
            // scheduleAlarm. For a departure five hours away, the cancel fires six hours from now.
            final long nextTimeMillis = SystemClock.elapsedRealtime()
                    + EventIntentService.millisUntil(startTzReservation + 60 * 60 * 1000);
            scheduleAlarm(context, transportId, nextTimeMillis);
        } else if ((context.getPackageName() + ".action.CFRL").equalsIgnoreCase(intent.getAction())) {
            final String brodcastInfoBundleTitle = intent.getStringExtra("TITLE_KEY");
            final String bodyMessage = intent.getStringExtra("body_key");
            final long startTzReservation = intent.getLongExtra("START_DATE_TZR", -1);
            final int transportId = intent.getIntExtra("TRANSPORT_ID_KET", 0);
            final Intent intentActivity = new Intent(context, BookingActivity.class);
            intentActivity.putExtra("fbMode", 171255);
            intentActivity.putExtra("TRANSPORT_ID_KET", transportId);
            intentActivity.putExtra("NOTIFICATION_ID", transportId);
            intentActivity.putExtra("title_key", brodcastInfoBundleTitle);
            intentActivity.putExtra("is_load_web_view_key", true);
            // This JSON carries voyage_id and transport_id to the activity in the value returned
            // by getSecretString.
            final JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("voyage_id", intent.getIntExtra("VOYAGE_ID", -1));
                jsonObject.put("transport_id", transportId);
                intentActivity.putExtra("BRODCAST_INFO_NOTIFICATION_RD",
                        AppPreferences.getInstance(context)
                                .getSecretString(jsonObject.toString()));
            } catch (final Exception e) {
                ErrorLogger.log(e, false);
            }
            intentActivity.putExtra("BRODCAST_INFO_BUNDLE_TITLE", bodyMessage);
            intentActivity.putExtra("TRANSPORT_ID_KET", transportId);
            intentActivity.putExtra("BRODCAST_INFO_NOTIFICATION_RD",
                    AppPreferences.getInstance(context).getSecretString(jsonObject.toString()));
            final PendingIntent activityContentIntent =
                    NotificationBuilder.createContentIntent(intentActivity, 0, context);
            NotificationBuilder.getManager(
                    context.getString(R.string.Alert), "ALERT_CHANNEL_1", true, context)
                    .notify(transportId, NotificationBuilder.createBuilder(
                            brodcastInfoBundleTitle,
                            bodyMessage,
                            "ALERT_CHANNEL_1",
                            activityContentIntent,
                            context)
                            .addAction(R.drawable.flight_notification,
                                    context.getString(R.string.Online_check_in),
                                    activityContentIntent)
                            .build());
            // Same cancel timing as the check-in branch: one hour past the stored departure.
            final long nextTimeMillis = SystemClock.elapsedRealtime()
                    + EventIntentService.millisUntil(startTzReservation + 60 * 60 * 1000L);
            scheduleAlarm(context, transportId, nextTimeMillis);
        }
    }

    /**
     * The fixed cancel action plus notifyId as request code give one cancel PendingIntent per
     * transport. FLAG_UPDATE_CURRENT refreshes its extra, and FLAG_ONE_SHOT lets it fire only
     * once.
     */
    private static void scheduleAlarm(final Context context, final int notifyId, final long nextTimeMillis) {
        final AlarmManager
                am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        final Intent cancelIntent = new Intent(context, CheckingFlightReceiver.class);
        cancelIntent.setAction(context.getPackageName() + ".action.CANCEL_NOTIFICATION");
        cancelIntent.putExtra("NOTIFICATION_ID", notifyId);
        CursorUtils.setAlarm(am, AlarmManager.ELAPSED_REALTIME_WAKEUP, nextTimeMillis,
                PendingIntent.getBroadcast(context,
                        notifyId,
                        cancelIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT
                                | PendingIntent.FLAG_IMMUTABLE));
    }
}
