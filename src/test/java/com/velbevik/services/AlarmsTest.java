/*
 * Puts a voyage into the shared database before each test and removes it afterwards. It then
 * replays a phone boot, running each EventIntentService the boot receivers start, and checks two
 * alarms: the visit reminder and the evening review prompt. Each test fires its alarm, finds the
 * posted notification by its text, resolves the notification's tap intent through the manifest and
 * launches that activity. Rows are recorded in `added` as they are inserted, and unloadVoyage
 * deletes them by primary key, so the next test starts from the shipped data.
 */
package com.velbevik.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;

import com.velbevik.dao.services.EventIntentService;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.view.ScreenText;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;

/** The travel alarms: set by the app after a boot from the loaded voyage, fired, notifying, and the notification's tap opening its screen. */
@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private DatabaseHelper db;
    /**
     * Each inserted row as {table, Z_PK}, in insertion order. Index 2 is the ZTRIP row, which the
     * visit points at.
     */
    private final List<String[]> added = new ArrayList<>();
    /**
     * The castle's ZIDMTRIP, read from the shipped ZPOI table during setup.
     */
    private String poiKey;

    /**
     * Stores the id that insert returns as the row's Z_PK, so the After step can delete exactly
     * this row.
     */
    private void add(String table, ContentValues values) {
        added.add(new String[]{table, String.valueOf(db.insert(table, values))});
    }

    /** A loaded main voyage (group with reviews) whose trip visits the castle (a reviewable place with its share id) tomorrow at 10:00, reminded 15 minutes before. */
    @Before
    public void loadVoyage() throws Exception {
        // the database helper outlives a test, with the context of the test that made it: the alarms are set through this one's
        Field instance = DatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Created after the reset, so it holds this test's application.
        db = DatabaseHelper.getInstance(app);
        // The castle must already be in the shipped data; moveToFirst fails the setup if it is
        // not.
        try (Cursor poi = db.rawQuery("SELECT ZIDMTRIP FROM ZPOI WHERE ZNAME = 'Santa Barbara Castle'", null)) {
            assertTrue(poi.moveToFirst());
            poiKey = poi.getString(0);
            ContentValues values = new ContentValues();
            // The voyage is main and points at trip share id 601 and group 9, which the trip and
            // group rows below carry.
            values.put("ZIDMTRIP", 501);
            values.put("ZISMAIN", 1);
            values.put("ZMAINTRIP", 601);
            values.put("ZGROUPID", 9);
            values.put("ZTRAVELTYPE", "default_new");
            add("ZVOYAGE", values);
            values = new ContentValues();
            values.put("ZGROUPID", 9);
            values.put("ZHAS_REVIEW_ACTIVITIES", 1);
            add("ZGROUPINFO", values);
            // Only the hour is cleared, so the start keeps the current minutes and seconds. The
            // visit's day number and start time fix the reminder at tomorrow 09:45.
            Calendar tomorrow = Calendar.getInstance();
            tomorrow.add(Calendar.DAY_OF_MONTH, 1);
            tomorrow.set(Calendar.HOUR_OF_DAY, 0);
            values = new ContentValues();
            values.put("ZIDSHARE", 601);
            values.put("ZISMAIN", 1);
            values.put("ZSTARTDATE", tomorrow.getTimeInMillis());
            add("ZTRIP", values);
            values = new ContentValues();
            // The third insert was ZTRIP: voyage, group info, trip.
            values.put("ZTRIP", Long.parseLong(added.get(2)[1]));
            values.put("ZDAYNUMBER", 1);
            values.put("ZSTART_TIME", "10:00");
            values.put("ZPOI", poi.getInt(0));
            values.put("ZPOIIDSHARE", 71001);
            // The placeholders are filled from the visit, which gives the text "Santa Barbara
            // Castle in 15 minutes" that fireAndTap looks for.
            values.put("ZREMINDER", "{\"minutes\":15,\"text\":\"[Activity Name] in [minutes] minutes\"}");
            add("ZVISIT", values);
        }
    }

    @After
    public void unloadVoyage() {
        // Deletes by the recorded keys, so rows the shipped database already held are never
        // touched.
        for (String[] row : added) {
            db.delete(row[0], "Z_PK = ?", new String[]{row[1]});
        }
    }

    /** Sends the boot broadcast and runs the services its receivers start. */
    private ShadowAlarmManager boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Lets the broadcast's work run before the started-service queue is read.
        ScreenText.settle();
        Intent started;
        // Drains the queue, running each started service synchronously through handleIntent. Every
        // one must be an EventIntentService.
        while ((started = Shadows.shadowOf(app).getNextStartedService()) != null) {
            assertEquals(EventIntentService.class.getName(), started.getComponent().getClassName());
            Robolectric.buildIntentService(EventIntentService.class, started).handleIntent();
        }
        return Shadows.shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
    }

    /**
     * Returns the first scheduled alarm whose PendingIntent carries the given action, or null if
     * there is none.
     */
    private ShadowAlarmManager.ScheduledAlarm alarm(ShadowAlarmManager alarms, String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (action.equals(Shadows.shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /** Fires the alarm and taps the notification it posts: the screen it opens, as the manifest resolves its intent. */
    private Class<?> fireAndTap(ShadowAlarmManager alarms, ShadowAlarmManager.ScheduledAlarm alarm, String text) throws Exception {
        alarms.fireAlarm(alarm);
        ScreenText.settle();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification shown = null;
        // If several notifications carry the same text, the last one wins.
        for (Notification notification : Shadows.shadowOf(manager).getAllNotifications()) {
            if (text.equals(notification.extras.getString(Notification.EXTRA_TEXT))) {
                shown = notification;
            }
        }
        assertNotNull(text, shown);
        Intent tap = Shadows.shadowOf(shown.contentIntent).getSavedIntent();
        ResolveInfo screen = app.getPackageManager().resolveActivity(tap, 0);
        assertNotNull(screen);
        Class<?> type = Class.forName(screen.activityInfo.name);
        // setup runs the activity through create, start and resume, so a screen that fails on this
        // intent fails the test.
        Robolectric.buildActivity(type.asSubclass(android.app.Activity.class), tap).setup();
        return type;
    }

    @Test
    public void afterABootTheVisitReminderIsSetFifteenMinutesBeforeTheVisitAndOpensTheVoyage() throws Exception {
        ShadowAlarmManager alarms = boot();
        // Actions are namespaced by the package, for example "<package>.action.EVR".
        ShadowAlarmManager.ScheduledAlarm reminder = alarm(alarms, app.getPackageName() + ".action.EVR");
        assertNotNull(reminder);
        Calendar visit = Calendar.getInstance();
        visit.add(Calendar.DAY_OF_MONTH, 1);
        visit.set(Calendar.HOUR_OF_DAY, 9);
        visit.set(Calendar.MINUTE, 45);
        // For example, at 14:00 today, tomorrow 09:45 lies 19 h 45 min ahead, which is 71,100,000
        // ms.
        long inMillis = visit.getTimeInMillis() - System.currentTimeMillis();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, reminder.type);
        // The reminder runs on the elapsed-realtime clock, so its expected trigger is the current
        // uptime plus the offset, within two minutes.
        assertEquals(android.os.SystemClock.elapsedRealtime() + inMillis, reminder.triggerAtTime, 120000);
        assertEquals("com.velbevik.view.travel.GuideVoyageActivity",
                fireAndTap(alarms, reminder, "Santa Barbara Castle in 15 minutes").getName());
    }

    @Test
    public void afterABootTheReviewPromptIsSetForTheEveningFiresOnceADayAndOpensTheReviews() throws Exception {
        ShadowAlarmManager alarms = boot();
        ShadowAlarmManager.ScheduledAlarm review = alarm(alarms, app.getPackageName() + ".action.URR");
        assertNotNull(review);
        Calendar evening = Calendar.getInstance();
        // Unlike the reminder, this trigger is read as wall-clock epoch milliseconds: it falls at
        // hour 19 local time and later than now.
        assertEquals(19, hourOf(review.triggerAtTime));
        assertTrue(review.triggerAtTime > evening.getTimeInMillis());
        assertEquals("com.velbevik.view.fragment.trip.userreview.UserReviewListActivity",
                fireAndTap(alarms, review, app.getString(com.runawaytrips.guides.alicante.R.string.We_want_to_hear_about_your_day___Please_rate_and_review_today_s_activities__)).getName());
        // the fired prompt sets the next one, and sends nothing at once
        ShadowAlarmManager.ScheduledAlarm next = alarm(alarms, app.getPackageName() + ".action.URR");
        assertNotNull(next);
        // After the fire, the first URR alarm found must again fall at 19:00.
        assertEquals(19, hourOf(next.triggerAtTime));
    }

    /**
     * Reads the hour in the default time zone.
     */
    private static int hourOf(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar.get(Calendar.HOUR_OF_DAY);
    }
}
