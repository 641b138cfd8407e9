/*
 * Shows a daily evening reminder to rate the day's activities and keeps it rescheduled. An alarm
 * for 19:00 broadcasts the package's ".action.URR" action. onReceive then posts the notification
 * when the current group may review and PoiQueries.hasUnreviewedPoi is true, and always sets the
 * next alarm. The value 146 is used as request code and notification id throughout.
 */
package com.velbevik.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.GroupInfo;
import com.velbevik.database.PoiQueries;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.IntentBroadcaster;
import com.velbevik.tools.NotificationBuilder;
import com.velbevik.view.fragment.trip.userreview.UserReviewListActivity;
import com.runawaytrips.guides.alicante.R;

import java.util.Calendar;

public class UserReviewReceiver extends BroadcastReceiver {
    public static void scheduleReview(int voyageId, Context context) {
        IntentBroadcaster.send(146, buildReviewIntent(voyageId, context), context);
    }

    private static Intent buildReviewIntent(int voyageId, Context context) {
        return ReceiverIntentFactory.create(voyageId, context.getPackageName() + ".action.URR", UserReviewReceiver.class, context);
    }

    public static void scheduleReviewDefault(Context context) {
        IntentBroadcaster.send(146, buildReviewIntent(-1, context), context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ((context.getPackageName() + ".action.URR").equalsIgnoreCase(intent.getAction())) {
            try {
                GroupInfo info = GroupInfo.loadCurrentGroup(DatabaseHelper.getInstance(context));
                // Nothing is shown when there is no current group, when reviews are not allowed
                // for it or when nothing is left to review; the alarm is still renewed.
                if (info != null && info.canReviewActivities && PoiQueries.hasUnreviewedPoi(DatabaseHelper.getInstance(context))) {
                    String title = context.getString(R.string.app_icone_name);
                    String body = context.getString(R.string.We_want_to_hear_about_your_day___Please_rate_and_review_today_s_activities__);
                    Intent activityIntent = new Intent(context, UserReviewListActivity.class);
                    activityIntent.putExtra("fbMode", 11256);
                    activityIntent.putExtra("BRODCAST_INFO_NOTIFICATION_ID", 146);
                    activityIntent.putExtra("NOTIFICATION_ID", 146);
                    activityIntent.putExtra("title_key", title);
                    // The same PendingIntent serves both the tap and the "Rate it" action button,
                    // so both open UserReviewListActivity.
                    PendingIntent pendingIntent = NotificationBuilder.createContentIntent(activityIntent, 0, context);
                    NotificationBuilder.getManager(context.getString(R.string.Event), "ALERT_CHANNEL_1", false, context).notify(146, NotificationBuilder.createBuilder(title, body, "ALERT_CHANNEL_1", pendingIntent, context).addAction(R.drawable.rating_notification, context.getString(R.string.Rate_it__), pendingIntent).build());
                }
            } catch (Exception e) {
                ErrorLogger.log(e, false);
            } finally {
                // Reschedule for the next evening whatever happened
                scheduleDailyReview(intent.getIntExtra("VOYAGE_ID", -1), context);
            }
        }

    }

    /**
     * Hands the review intent to IntentBroadcaster, then replaces any earlier alarm for request
     * code 146 with one at the next 19:00; a missing AlarmManager ends the method after the
     * hand-off with no alarm set.
     */
    public static void scheduleDailyReview(int voyageId, Context context) {
        try {
            scheduleReviewAlarm(voyageId, context);
            Intent intent = buildReviewIntent(voyageId, context);
            AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (mgr == null) {
                return;
            }

            // FLAG_UPDATE_CURRENT refreshes the extras, such as the voyage id, on an existing
            // PendingIntent for request 146.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 146, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            Calendar dateCal = Calendar.getInstance();
            dateCal.set(Calendar.HOUR_OF_DAY, 19);
            dateCal.set(Calendar.MINUTE, 0);
            dateCal.set(Calendar.SECOND, 0);
            dateCal.set(Calendar.MILLISECOND, 0);
            // At 20:30 today's 19:00 has passed and a day is added, giving 19:00 tomorrow; at
            // 18:00 it stays 19:00 today. At exactly 19:00:00.000 after() is false, so today's
            // time is kept.
            if (Calendar.getInstance().getTime().after(dateCal.getTime())) {
                dateCal.add(Calendar.DAY_OF_WEEK, 1);
            }

            // Cancelling first leaves a single alarm for this PendingIntent. RTC_WAKEUP matches the
            // wall-clock millis.
            mgr.cancel(pendingIntent);
            CursorUtils.setAlarm(mgr, AlarmManager.RTC_WAKEUP, dateCal.getTimeInMillis(), pendingIntent);
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }

    }

    private static void scheduleReviewAlarm(int voyageId, Context context) {
        IntentBroadcaster.send(146, buildReviewIntent(voyageId, context), context);
    }
}
