/*
 * Exercises the castle's geofence notification. Before each test the database helper singleton is
 * reset. After each test the castle's notification row gets its fired flag and start of validity
 * written back, because the database outlives the test. boot grants fine location, sends the boot
 * broadcast and runs every started service as an EventIntentService. The tests then cover three
 * cases. A fence made valid from tomorrow is not registered, but gets a day alarm instead.
 * Entering a registered fence posts a notification and withdraws the fence. A loaded fence expires
 * at the end of its validity.
 */
package com.velbevik.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.SystemClock;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.velbevik.dao.services.EventIntentService;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.NotificationQueries;
import com.velbevik.util.DateUtils;
import com.velbevik.view.ScreenText;

import java.lang.reflect.Field;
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

/** The guide's geofenced place: registered with the platform's geofencing after a boot (valid from a later day, the alarm of that day is set instead); entering it notifies, and the tap opens the voyage. */
@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void forgetTheEntry() {
        // the database outlives a test: the fired notification may fire again
        DatabaseHelper.getInstance(app).execSql("UPDATE ZNOTIFICATION SET ZFIRED = 0, ZSTARTDATEVALIDITY = 1577836800000 WHERE ZSKU = ?",
                new String[]{"geofence-castle"});
    }

    @Before
    public void openTheDatabaseAfresh() throws Exception {
        // the database helper outlives a test, with the context of the test that made it
        Field instance = DatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the static field makes the next getInstance build a helper with this test's
        // application.
        instance.set(null, null);
    }

    private void boot() {
        // Granted before the broadcast, because registering geofences needs fine location.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ScreenText.settle();
        Intent started;
        while ((started = Shadows.shadowOf(app).getNextStartedService()) != null) {
            // Unlike the alarm tests, the service class is not checked: every started intent is
            // run as an EventIntentService.
            Robolectric.buildIntentService(EventIntentService.class, started).handleIntent();
        }
    }

    @Test
    public void aFenceValidFromTomorrowIsNotRegisteredAfterABootButGetsTheAlarmOfThatDay() throws Exception {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 12);
        // The start of validity is stored as GMT milliseconds of tomorrow at noon local time.
        DatabaseHelper.getInstance(app).execSql("UPDATE ZNOTIFICATION SET ZSTARTDATEVALIDITY = ? WHERE ZSKU = ?",
                new String[]{String.valueOf(DateUtils.toGmtMillis(tomorrow)), "geofence-castle"});
        boot();
        assertFalse(GeofencingClient.registered().contains("geofence-castle"));
        ShadowAlarmManager alarms = Shadows.shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm day = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Keeps the last alarm with the NR action. If there is none, `day` stays null and the
            // next line fails.
            if ((app.getPackageName() + ".action.NR").equals(Shadows.shadowOf(alarm.operation).getSavedIntent().getAction())) {
                day = alarm;
            }
        }
        // The alarm lands at tomorrow noon local time, within a minute, so the stored GMT value is
        // shifted back to local time.
        assertEquals(tomorrow.getTimeInMillis(), day.triggerAtTime, 60000);
    }

    @Test
    public void enteringTheCastlesGeofenceNotifies() throws Exception {
        boot();
        // Registration happens asynchronously after the boot work, so the test waits for it.
        assertTrue(ScreenText.await(() -> GeofencingClient.registered().contains("geofence-castle")));

        // Simulates entry into the named fence. The call must report success.
        assertTrue(GeofencingClient.enter(app, "geofence-castle"));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertTrue(ScreenText.await(() -> !Shadows.shadowOf(manager).getAllNotifications().isEmpty()));
        List<Notification> shown = Shadows.shadowOf(manager).getAllNotifications();
        assertEquals("You are near Santa Barbara Castle: the lift up starts on Postiguet beach.",
                shown.get(0).extras.getString(Notification.EXTRA_TEXT));
        Intent tap = Shadows.shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals("com.velbevik.view.travel.GuideVoyageActivity",
                app.getPackageManager().resolveActivity(tap, 0).activityInfo.name);
        // shown once: the fence is withdrawn
        assertTrue(ScreenText.await(() -> !GeofencingClient.registered().contains("geofence-castle")));
    }

    @Test
    public void theCastlesFenceExpiresAtTheEndOfItsValidity() {
        // Loads the fences from the database and takes the first one, which must be the castle's.
        Geofence fence = NotificationQueries.loadGeofences(0, -1, DatabaseHelper.getInstance(app)).get(0);
        String text = fence.toString();
        // Takes the digits between the last '@' and the final character of toString. For example,
        // a text ending "@123456]" gives 123456.
        long expiresAt = Long.parseLong(text.substring(text.lastIndexOf('@') + 1, text.length() - 1));
        long end = DateUtils.shiftByOffset(4102358400000L, true);
        // The expiry runs on the elapsed-realtime clock: the current uptime plus the time left
        // until the shifted end of validity, within a minute.
        assertEquals(SystemClock.elapsedRealtime() + end - System.currentTimeMillis(), expiresAt, 60000);
    }
}
