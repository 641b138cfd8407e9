/*
 * Loads a voyage that has a flight, then clears the started services and cancels every scheduled
 * alarm, so that only the replayed boot broadcast and the EventIntentService runs it triggers set
 * the flight's alarms. The check-in alarm's PendingIntent is then sent, and the tap on
 * notification 2301 must open a web page at the check-in address. Next the reminder alarm's intent
 * is sent, and the tap on the same notification id must open a screen showing the flight. Last,
 * the same tap intent without its flight extra must make that screen finish.
 */
package com.velbevik.services;

import static com.velbevik.view.ScreenText.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.runawaytrips.guides.alicante.R;
import com.velbevik.dao.services.EventIntentService;
import com.velbevik.view.ScreenText;
import com.velbevik.view.ServerStandIn;
import com.velbevik.view.travel.VoyageHome;

import androidx.fragment.app.FragmentActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * A loaded voyage's flight gets its check-in and reminder alarms at the phone's start; the check-in alarm's notification opens the
 * airline's check-in page, the reminder's opens the flight.
 */
@RunWith(RobolectricTestRunner.class)
public class FlightReminderTest {

    @Rule
    public final ServerStandIn server = new ServerStandIn();

    @Test
    public void theFlightsCheckInReminderFiresAndOpensTheCheckInPage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        VoyageHome.open("Costa Blanca Spring Week");

        // the phone's start drops the alarms and services the voyage's load set; the boot broadcast and the services its receivers
        // start (EventIntentService, kind 10) set them again
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // Each alarm is cancelled through its own PendingIntent, so nothing left from loading the
        // voyage is counted below.
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : Shadows.shadowOf(alarmManager).getScheduledAlarms()) {
            alarmManager.cancel(alarm.operation);
        }
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ScreenText.settle();
        Intent started;
        while ((started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            assertEquals(EventIntentService.class.getName(), started.getComponent().getClassName());
            Robolectric.buildIntentService(EventIntentService.class, started).handleIntent();
        }

        ShadowAlarmManager alarms = Shadows.shadowOf(alarmManager);
        PendingIntent checkIn = null;
        PendingIntent reminder = null;
        // Exactly one reminder alarm must exist. ".action.CFRL" does not end with ".action.CFR",
        // so the two branches never take the same alarm.
        int reminders = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            String action = Shadows.shadowOf(alarm.operation).getSavedIntent().getAction();
            if (action.endsWith(".action.CFR")) {
                checkIn = alarm.operation;
            } else if (action.endsWith(".action.CFRL")) {
                reminder = alarm.operation;
                reminders++;
            }
        }
        assertNotNull(checkIn);
        assertEquals(1, reminders);

        // it fires: the notification's tap opens the check-in page
        checkIn.send();
        // Runs the work that the sent intent posted to the main thread, including the
        // notification.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Notification notification = Shadows.shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(2301);
        assertNotNull(notification);
        Intent tap = Shadows.shadowOf(notification.contentIntent).getSavedIntent();
        ResolveInfo target = context.getPackageManager().resolveActivity(tap, 0);
        Activity page = Robolectric.buildActivity(Class.forName(target.activityInfo.name).asSubclass(Activity.class), tap).setup().get();
        // The resolved activity must keep itself open for this intent.
        assertFalse(page.isFinishing());
        assertEquals("https://airline.example/check-in",
                Shadows.shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());

        // the reminder fires: its tap opens the flight it names, on a screen that stays open until the flight shows
        reminder.send();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // Read again because the reminder has replaced the check-in notification.
        tap = Shadows.shadowOf(Shadows.shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(2301).contentIntent).getSavedIntent();
        target = context.getPackageManager().resolveActivity(tap, 0);
        FragmentActivity flight = Robolectric.buildActivity(Class.forName(target.activityInfo.name).asSubclass(FragmentActivity.class), tap)
                .setup().get();
        // The flight's fragment and its view appear asynchronously, so the test waits for them
        // before reading the text.
        assertTrue(ScreenText.await(() -> !flight.getSupportFragmentManager().getFragments().isEmpty()
                && flight.getSupportFragmentManager().getFragments().get(0).getView() != null));
        assertFalse(flight.isFinishing());
        assertNotNull(shown(flight.getSupportFragmentManager().getFragments().get(0).getView(), "IB1234"));

        // a reminder whose stored flight is gone closes its screen at once
        tap.removeExtra("BRODCAST_INFO_NOTIFICATION_RD");
        // Only create() is run: without the extra the screen must already be finishing after
        // onCreate.
        assertTrue(Robolectric.buildActivity(Class.forName(target.activityInfo.name).asSubclass(Activity.class), tap).create().get()
                .isFinishing());
    }
}
