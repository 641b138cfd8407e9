/*
 * Schedules and delivers trip-event reminder notifications. scheduleNotifications reads each
 * reminder row and works out its start from a base timestamp, a day number and a time of day. It
 * then sets an elapsed-realtime alarm whose PendingIntent carries the text and a nested
 * VIEW_INTENT of trip extras. When that alarm broadcasts the package's ".action.EVR" action,
 * onReceive posts a notification opening GuideVoyageActivity, and showViewIntent later turns
 * VIEW_INTENT back into trip navigation. scheduleAlarms hands reminder ids and action intents to
 * IntentBroadcaster, and a boot broadcast hands off to EventIntentService.schedule.
 */
package com.velbevik.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;

import com.velbevik.database.Database;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.dao.services.EventIntentService;
import com.velbevik.guide.DestinationQueries;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.DateFormats;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.IntentBroadcaster;
import com.velbevik.tools.NotificationBuilder;
import com.velbevik.tools.StringUtils;
import com.velbevik.util.DateUtils;
import com.velbevik.view.BaseMainMtripActivity;
import com.velbevik.view.travel.GuideVoyageActivity;
import com.velbevik.view.travel.TravelNavigator;
import com.runawaytrips.guides.alicante.R;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class EventVisitReceiver extends BroadcastReceiver {
    public static void scheduleAll(Context context) {
        scheduleAlarms(-1, context);
    }

    public static void scheduleAlarms(int cid, Context context) {
        try {
            // Try-with-resources closes the cursor even when a send throws; the outer catch then
            // logs the error and the remaining rows are skipped.
            try (Cursor cursor = DestinationQueries.queryVisitReminderIds(cid, DatabaseHelper.getInstance(context))) {
                Intent intent = buildActionIntent(cid, context);

                while (cursor != null && cursor.moveToNext()) {
                    // With -1 each row names its own id in column 1, so an intent is built per
                    // row; otherwise the one intent built for cid is reused for every row's column
                    // 0 id.
                    if (cid == -1) {
                        IntentBroadcaster.send(cursor.getInt(0), buildActionIntent(cursor.getInt(1), context), context);
                    } else {
                        IntentBroadcaster.send(cursor.getInt(0), intent, context);
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }

    }

    private static Intent buildActionIntent(int cid, Context context) {
        // onReceive builds the same package-prefixed ".action.EVR" string and ignores any other
        // action, so both places must change together.
        return ReceiverIntentFactory.create(cid, context.getPackageName() + ".action.EVR", EventVisitReceiver.class, context);
    }

    /**
     * Reads all reminder rows and sets one alarm per row whose reminder time is still ahead.
     * Columns used: 0 base time, 1 day number, 2 start time text, 3 activity name, 4 notification
     * id, 5 notify JSON, 6 voyage id, 7 travel type, 8 app name, 9 destination pk, 10 current
     * destination id, 11 organize flag. Rows with no JSON, a non-positive "minutes" value or a
     * past reminder time are skipped.
     */
    public static void scheduleNotifications(Database database) {
        try {
            try (Cursor cursor = DestinationQueries.queryVisitReminders(database)) {
                AppPreferences settings = AppPreferences.getInstance(database.context);
                // With no locale set, the language is empty, so the translation lookup below never
                // matches and the "text" field is used.
                String language = settings.locale != null ? settings.locale.getLanguage() : "";
                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat format = DateFormats.timeFormat();

                while(cursor != null && cursor.moveToNext()) {
                    // The per-row catch keeps one malformed row, such as invalid JSON, an
                    // unparseable time or a null activity name in the replace below, from stopping
                    // the others.
                    try {
                        String notifyData = cursor.getString(5);
                        if (!StringUtils.isEmpty(notifyData)) {
                            JSONObject notifyJson = new JSONObject(notifyData);
                            // For example, "minutes": 15 gives 900 seconds; a missing or zero
                            // value gives 0 and the row is skipped.
                            long minutesBeforeSeconds = notifyJson.optLong("minutes") * 60L;
                            if (minutesBeforeSeconds > 0L) {
                                int voyageNotificationId = cursor.getInt(4);
                                calendar.setTimeInMillis(DateUtils.shiftByOffset(cursor.getLong(0), true));
                                int dayNum = cursor.getInt(1);
                                // Day 1 is the base date itself, so day 3 adds two days; day
                                // numbers of 1 or less leave the date unchanged.
                                if (dayNum > 1) {
                                    calendar.add(Calendar.DAY_OF_WEEK, dayNum - 1);
                                }

                                String timeString = cursor.getString(2);
                                // Only hour and minute come from the parsed time; seconds and
                                // milliseconds stay from the base timestamp, and with no time text
                                // the base time of day is kept.
                                if (!StringUtils.isEmpty(timeString)) {
                                    Date timeBegin = format.parse(timeString);
                                    if (timeBegin != null) {
                                        Calendar rawCalendar = Calendar.getInstance();
                                        rawCalendar.setTimeInMillis(timeBegin.getTime());
                                        calendar.set(Calendar.HOUR_OF_DAY, rawCalendar.get(Calendar.HOUR_OF_DAY));
                                        calendar.set(Calendar.MINUTE, rawCalendar.get(Calendar.MINUTE));
                                    }
                                }

                                // Only schedule when the reminder time (start minus the configured minutes) is still ahead
                                long delaySeconds = EventIntentService.secondsUntil(calendar.getTimeInMillis());
                                if (delaySeconds >= 0L && delaySeconds >= minutesBeforeSeconds) {
                                    // The alarm time uses the elapsed-realtime base to match
                                    // ELAPSED_REALTIME_WAKEUP. For example, a start 3600 s
                                    // away with 900 s notice fires in 2700 s.
                                    long elapsedMillis = SystemClock.elapsedRealtime() + (delaySeconds - minutesBeforeSeconds) * 1000L;
                                    String body = null;
                                    // A translation is used only when the object has a key for the
                                    // current language; otherwise, or when that translation is
                                    // empty, the "text" field passed through
                                    // StringUtils.toPlainText is the fallback.
                                    if (notifyJson.has("translations")) {
                                        JSONObject translationsJson = notifyJson.optJSONObject("translations");
                                        if (translationsJson != null && translationsJson.length() > 0 && !StringUtils.isEmpty(language) && translationsJson.has(language)) {
                                            body = translationsJson.optString(language);
                                        }
                                    }

                                    if (StringUtils.isEmpty(body)) {
                                        body = StringUtils.toPlainText(notifyJson.optString("text"));
                                    }

                                    Intent photoIntent = new Intent();
                                    String travelType = cursor.getString(7);
                                    photoIntent.putExtra("APP_NAME", cursor.getString(8));
                                    // The row counts as an organized trip when column 11 is
                                    // positive or its travel type is "default_new" in any letter
                                    // case.
                                    photoIntent.putExtra("IS_ORGANIZETRIP", cursor.getInt(11) > 0 || "default_new".equalsIgnoreCase(travelType));
                                    photoIntent.putExtra("CURRENT_DEST_ID", cursor.getInt(10));
                                    // showViewIntent reads these extra keys back with -1 or false
                                    // defaults, so a key renamed here must be renamed there too.
                                    photoIntent.putExtra("VOYAGE_ID", cursor.getInt(6));
                                    photoIntent.putExtra("DAY_NUMBER", dayNum);
                                    photoIntent.putExtra("DEST_PK", cursor.getInt(9));
                                    photoIntent.putExtra("TRAVEL_TYPE", travelType);
                                    int voyageId = cursor.getInt(6);
                                    // For example, a body "[Activity Name] starts in [minutes]
                                    // min" for the activity Museum with 15 minutes becomes "Museum
                                    // starts in 15 min".
                                    body = body.replace("[Activity Name]", cursor.getString(3)).replace("[minutes]", "" + notifyJson.optLong("minutes"));
                                    Context context = database.context;
                                    Intent actionIntent = buildActionIntent(voyageId, context);
                                    // The column 4 id is both the notification id and the
                                    // PendingIntent request code. A reminder with the same id
                                    // replaces the earlier alarm.
                                    actionIntent.putExtra("BRODCAST_INFO_NOTIFICATION_ID", voyageNotificationId);
                                    actionIntent.putExtra("TITLE_KEY", context.getString(R.string.app_icone_name));
                                    actionIntent.putExtra("body_key", body);
                                    actionIntent.putExtra("VIEW_INTENT", photoIntent);
                                    actionIntent.putExtra("NOTIFICATION_ID", 145);
                                    CursorUtils.setAlarm((AlarmManager) context.getSystemService(Context.ALARM_SERVICE), AlarmManager.ELAPSED_REALTIME_WAKEUP, elapsedMillis, PendingIntent.getBroadcast(context, voyageNotificationId, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                                }
                            }
                        }
                    } catch (Exception e) {
                        ErrorLogger.log(e, false);
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
    }

    /**
     * Restores the trip view saved in the VIEW_INTENT extra by passing its extras to
     * TravelNavigator.handleTripClick; an intent without that extra does nothing.
     */
    public static void showViewIntent(BaseMainMtripActivity activity, Intent intent) {
        Intent photoIntent = intent.getParcelableExtra("VIEW_INTENT");
        if (photoIntent != null) {
            TravelNavigator.handleTripClick(
                    R.id.myTripRL,
                    photoIntent.getStringExtra("APP_NAME"),
                    photoIntent.getBooleanExtra("IS_ORGANIZETRIP", false),
                    photoIntent.getIntExtra("CURRENT_DEST_ID", -1),
                    photoIntent.getIntExtra("VOYAGE_ID", -1),
                    photoIntent.getIntExtra("DAY_NUMBER", -1),
                    photoIntent.getIntExtra("DEST_PK", -1),
                    photoIntent.getStringExtra("TRAVEL_TYPE"),
                    false,
                    activity);
        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A boot broadcast only hands off to EventIntentService.schedule; only the package's own
        // ".action.EVR" action posts a notification, and any other action is ignored.
        if (Intent.ACTION_BOOT_COMPLETED.equalsIgnoreCase(intent.getAction())) {
            EventIntentService.schedule(context, 12);
        } else if ((context.getPackageName() + ".action.EVR").equalsIgnoreCase(intent.getAction())) {
            try {
                String title = context.getString(R.string.app_icone_name);
                String body = intent.getStringExtra("body_key");
                Intent activityIntent = new Intent(context, GuideVoyageActivity.class);
                activityIntent.putExtra("fbMode", 112564);
                int notificationId = intent.getIntExtra("BRODCAST_INFO_NOTIFICATION_ID", -1);
                activityIntent.putExtra("BRODCAST_INFO_NOTIFICATION_ID", notificationId);
                activityIntent.putExtra("NOTIFICATION_ID", intent.getIntExtra("NOTIFICATION_ID", -1));
                activityIntent.putExtra("title_key", title);
                activityIntent.putExtra("body_key", body);
                Intent viewIntent = (Intent) intent.getParcelableExtra("VIEW_INTENT");
                activityIntent.putExtra("VIEW_INTENT", viewIntent);
                // VIEW_INTENT is required here: when it is missing, getIntExtra throws, the catch
                // logs it and no notification is posted.
                activityIntent.putExtra("VOYAGE_ID", viewIntent.getIntExtra("VOYAGE_ID", -1));
                NotificationBuilder.getManager(context.getString(R.string.Event), "ALERT_CHANNEL_1", false, context).notify(notificationId, NotificationBuilder.createBuilder(title, body, "ALERT_CHANNEL_1", NotificationBuilder.createContentIntent(activityIntent, notificationId, context), context).build());
            } catch (Exception e) {
                ErrorLogger.log(e, false);
            }
        }
    }
}
