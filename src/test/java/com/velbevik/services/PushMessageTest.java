/*
 * Drives the app's push messaging service directly. A data message with a title, text and place
 * link must post exactly one notification, and its tap intent must resolve and open the guide list
 * with a dialog showing the castle. A new device token received while signed in must be sent to
 * the server's push-token endpoint, after which a preference flag is set. The database helper
 * singleton is reset before each test, and the server rule is active for both tests.
 */
package com.velbevik.services;

import com.velbevik.view.travel.VoyageHome;
import static com.velbevik.view.ScreenText.dialogShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.GuideIAMtripActivity;
import com.velbevik.view.ScreenText;
import com.velbevik.view.ServerStandIn;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONArray;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** A push message with a place link shows a notification, and its tap opens the place's page; the device's push token goes to the server. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    @Rule
    public final ServerStandIn server = new ServerStandIn();

    /** The database helper outlives a test, with the context of the test that made it: this test opens the place through its own. */
    @Before
    public void freshDatabaseHelper() throws Exception {
        Field instance = DatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void aPlaceMessageNotifiesAndItsTapOpensThePlace() {
        Context context = RuntimeEnvironment.getApplication();
        // Exactly one service in this package handles MESSAGING_EVENT, so the manifest registers
        // the listener once.
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName()), 0);
        assertEquals(1, services.size());
        // Built and created without a broadcast, so onMessageReceived runs synchronously on the
        // test thread.
        FirebaseMessagingService service = Robolectric.buildService(MyFcmListenerService.class).create().get();
        Map<String, String> data = new HashMap<>();
        data.put("title", "Tonight");
        data.put("message", "Fireworks over the castle");
        // The link names place 1001, whose dialog must show "Santa Barbara Castle" when the
        // notification is tapped.
        data.put("url", "mtrip://poi/1001");
        service.onMessageReceived(new RemoteMessage(data));

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = Shadows.shadowOf(manager).getAllNotifications();
        // The message must post exactly one notification.
        assertEquals(1, shown.size());
        assertEquals("Fireworks over the castle", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Intent tap = Shadows.shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertNotNull(context.getPackageManager().resolveActivity(tap, 0));
        GuideIAMtripActivity screen = Robolectric.buildActivity(GuideIAMtripActivity.class, tap).setup().get();
        // The place dialog opens asynchronously among the activity's fragments.
        assertTrue(ScreenText.await(() -> dialogShows(screen.getSupportFragmentManager().getFragments(), "Santa Barbara Castle")));
    }

    @Test
    public void aNewTokenGoesToTheServerForTheSignedInAccount() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Signs in first, so the token is sent for an account.
        VoyageHome.signIn();
        Robolectric.buildService(MyFcmListenerService.class).create().get().onNewToken("device-token-7");
        // The flag turns true only once the token has been sent, so the wait also waits for the
        // upload.
        assertTrue(ScreenText.await(() -> AppPreferences.getInstance(context).getBoolean("KEY_HAS_NOTIF_SENDED", false)));
        try (Scanner in = new Scanner(new URL(server.url + "/v1/travelers/push_tokens").openStream(), "UTF-8")) {
            // The "\\A" delimiter makes next() return the whole response. The first entry's token
            // must be the one just given.
            assertEquals("device-token-7", new JSONArray(in.useDelimiter("\\A").next()).getJSONObject(0).getString("token"));
        }
    }
}
