package com.velbevik.dao.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.velbevik.database.DatabaseHelper;
import com.velbevik.services.CheckingFlightReceiver;
import com.velbevik.services.CruiseReceiver;
import com.velbevik.services.EventVisitReceiver;
import com.velbevik.services.NotificationReceiver;
import com.velbevik.services.UserReviewReceiver;
import com.velbevik.tools.ErrorLogger;

/**
 * Sets the travel alarms again off the main thread (after a reboot, since AlarmManager alarms do
 * not survive one, and after a voyage was loaded): kind 10 sets the evening review prompt, clears
 * the flight checks and the visit alarms and sets the visit reminders again, and re-arms the
 * contextual notifications; kind 12 sets the visit reminders. It also
 * reschedules the contextual notifications of one voyage and cancels a voyage's cruise alarms.
 * Holds the time helpers the alarms are computed with.
 */
public class EventIntentService extends IntentService {

    private static final String ACTION_SCHEDULE = "com.velbevik.dao.services.action.SCHEDULE";
    private static final String ACTION_RESCHEDULE = "com.velbevik.dao.services.action.RESCHEDULE";
    private static final String ACTION_CANCEL = "com.velbevik.dao.services.action.CANCEL";
    private static final String EXTRA_KIND = "kind";
    private static final String EXTRA_ID = "id";

    public EventIntentService() {
        super("EventIntentService");
    }

    public static void schedule(Context context, int kind) {
        start(new Intent(ACTION_SCHEDULE).putExtra(EXTRA_KIND, kind), context);
    }

    /**
     * The contextual notifications of this voyage changed.
     */
    public static void reschedule(Context context, int voyageId) {
        start(new Intent(ACTION_RESCHEDULE).putExtra(EXTRA_ID, voyageId), context);
    }

    public static void cancelEvents(Context context, int voyageId) {
        start(new Intent(ACTION_CANCEL).putExtra(EXTRA_ID, voyageId), context);
    }

    private static void start(Intent intent, Context context) {
        Context appContext = context.getApplicationContext();
        intent.setClass(appContext, EventIntentService.class);
        try {
            appContext.startService(intent);
        } catch (IllegalStateException e) {
            // Not allowed while the app is in the background.
            ErrorLogger.log(e, false);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Context context = getApplicationContext();
        try {
            if (ACTION_RESCHEDULE.equals(intent.getAction())) {
                NotificationReceiver.scheduleForVoyage(intent.getIntExtra(EXTRA_ID, -1), DatabaseHelper.getInstance(context));
            } else if (ACTION_CANCEL.equals(intent.getAction())) {
                CruiseReceiver.cancelVoyageAlarms(intent.getIntExtra(EXTRA_ID, -1), context);
            } else if (intent.getIntExtra(EXTRA_KIND, -1) == 12) {
                EventVisitReceiver.scheduleNotifications(DatabaseHelper.getInstance(context));
            } else if (intent.getIntExtra(EXTRA_KIND, -1) == 10) {
                UserReviewReceiver.scheduleDailyReview(-1, context);
                CheckingFlightReceiver.rescheduleAllFlightChecks(context);
                EventVisitReceiver.scheduleAll(context);
                EventVisitReceiver.scheduleNotifications(DatabaseHelper.getInstance(context));
                NotificationReceiver.rescheduleAll(context);
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
    }

    /**
     * Milliseconds from now until the given time; negative once it is past.
     */
    public static long millisUntil(long timeMillis) {
        return timeMillis - System.currentTimeMillis();
    }

    /**
     * Whole seconds from now until the given time; negative once it is past.
     */
    public static long secondsUntil(long timeMillis) {
        return millisUntil(timeMillis) / 1000L;
    }

    public static long toSeconds(long millis) {
        return millis / 1000L;
    }
}
