/*
 * Feeds FCM data messages straight into MyFcmListenerService, opens the guide list with the posted
 * notification's content intent and checks the risk-alert dialog that appears. Two pushes share
 * one test: the first has no position and its dialog hides the map button; the second carries
 * latitude and longitude, and its map button opens a map fragment whose camera lands on the alert.
 * shownAlert links each push to its notification through notification_id, so each push needs its
 * own id.
 */
package com.velbevik.view.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.firebase.messaging.RemoteMessage;
import com.runawaytrips.guides.alicante.R;
import com.velbevik.map.google.GoogleMtripMap;
import com.velbevik.services.MyFcmListenerService;
import com.velbevik.view.GuideIAMtripActivity;
import com.velbevik.view.ScreenText;
import com.velbevik.view.fragment.map.BaseMapFragment;
import com.velbevik.view.fragment.riskalert.RiskAlertDialogFragment;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** A risk alert pushed to the phone: its notification's tap shows the alert, and its map the alert's area. */
@RunWith(RobolectricTestRunner.class)
public class RiskAlertTest {

    @Test
    public void aRiskAlertsTapShowsTheAlertAndItsArea() {
        // One data map serves both pushes: title, message and risk_level stay, and only
        // notification_id and risk_alert are replaced.
        Map<String, String> data = new HashMap<>();
        data.put("title", "Risk alert");
        data.put("message", "Storm warning in Alicante");
        data.put("risk_level", "4");
        // an alert with no position offers no map
        data.put("notification_id", "1");
        // The nested JSON has no latitude or longitude, which is what makes the map button hidden.
        data.put("risk_alert", "{\"title\":\"Rail strike\",\"risk_level\":2,\"advice_category\":\"transport\"}");
        assertEquals(View.GONE, shownAlert(data, "Rail strike").getDialog().findViewById(R.id.mapBtn).getVisibility());

        // A new id, so getNotification(2) returns this push's notification and not the first
        // one's.
        data.put("notification_id", "2");
        data.put("risk_alert", "{\"title\":\"Storm warning\",\"risk_level\":4,\"advice_category\":\"weather\","
                + "\"content\":\"Heavy rain and wind this evening.\",\"latitude\":38.345,\"longitude\":-0.481}");
        DialogFragment alert = shownAlert(data, "Storm warning");
        View mapButton = alert.getDialog().findViewById(R.id.mapBtn);
        assertEquals(View.VISIBLE, mapButton.getVisibility());
        mapButton.performClick();
        ScreenText.settle();
        // The map is a child fragment of the alert dialog, tagged TC_MAP; settle lets it commit
        // before the lookup.
        BaseMapFragment<?> map = (BaseMapFragment<?>) alert.getChildFragmentManager().findFragmentByTag("TC_MAP");
        assertTrue(ScreenText.await(() -> map.mapView != null && ((GoogleMtripMap) map.mapView).googleMap != null));
        GoogleMap googleMap = ((GoogleMtripMap) map.mapView).googleMap;
        // the camera on the alert's area
        assertTrue(ScreenText.await(() -> Math.abs(googleMap.getCameraPosition().target.latitude - 38.345) < 0.01));
    }

    /** The alert that the push's notification shows when tapped. */
    private static DialogFragment shownAlert(Map<String, String> data, String title) {
        // The service is built, created and called directly, so the push is handled on the test
        // thread before the notification is read.
        Robolectric.buildService(MyFcmListenerService.class).create().get().onMessageReceived(new RemoteMessage(data));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The id comes from the push's own data, parsed as an int, so a non-numeric id throws
        // here.
        Notification shown = Shadows.shadowOf(manager).getNotification(Integer.parseInt(data.get("notification_id")));
        Intent tap = Shadows.shadowOf(shown.contentIntent).getSavedIntent();
        // Building the guide list with the saved intent plays the notification tap.
        GuideIAMtripActivity screen = Robolectric.buildActivity(GuideIAMtripActivity.class, tap).setup().get();
        assertTrue(ScreenText.await(() -> ScreenText.dialogShows(screen.getSupportFragmentManager().getFragments(), title)));
        // Keeps the last RiskAlertDialogFragment found among the list's fragments, or null if
        // there is none.
        DialogFragment alert = null;
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof RiskAlertDialogFragment) {
                alert = (DialogFragment) fragment;
            }
        }
        return alert;
    }
}
