/*
 * Turns push data into notifications whose tap opens GuideIAMtripActivity with the payload as
 * JSON, and keeps the stored push token in step with the one Firebase reports.
 */
package com.velbevik.services;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.velbevik.api.FirebaseTokenApi;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.NotificationBuilder;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.GuideIAMtripActivity;
import com.runawaytrips.guides.alicante.R;

import org.json.JSONObject;

import java.util.Map;

/**
 * Passes on only data messages and records token changes in settings, and sends the token to the server.
 */
public class MyFcmListenerService extends FirebaseMessagingService {
    private final Intent ba3ActionIntent = new Intent("ba3.com.example.guides.alicante");
    private final Intent ba1ActionIntent = new Intent("ba1.com.example.guides.alicante");

    @Override
    public void onMessageReceived(RemoteMessage message) {
        if (message == null) {
            return;
        }

        Map<String, String> data = message.getData();
        // A message with a notification part but an empty data map is dropped without calling
        // super or showing anything.
        if (data != null && !data.isEmpty()) {
            super.onMessageReceived(message);
            showNotification(data);
        }
    }

    /**
     * Shows the message's title and text; its tap opens the app's start screen, which hands the
     * payload (JSON with its url, such as mtrip://poi/12) to BaseMainMtripActivity.handleEvent.
     */
    private void showNotification(Map<String, String> data) {
        try {
            JSONObject payload = new JSONObject(data);
            int id = payload.optInt("notification_id", -1);
            // A missing or non-positive id is replaced by the current millis mod 100000 plus 1000,
            // a value from 1000 to 100999; millis ending in 12345 give 13345. The id is written
            // back into the payload so the activity sees the id the notification used.
            if (id <= 0) {
                id = (int) (System.currentTimeMillis() % 100000) + 1000;
                payload.put("notification_id", id);
            }
            String title = StringUtils.defaultIfEmpty(data.get("title"), getString(R.string.app_name));
            // The "message" key wins whenever it is present, even with a null value, which
            // nullToEmpty turns into an empty body; "body" is read only when "message" is absent.
            String body = StringUtils.nullToEmpty(data.containsKey("message") ? data.get("message") : data.get("body"));
            Intent intent = new Intent(this, GuideIAMtripActivity.class);
            intent.putExtra("fbMode", 54763);
            intent.putExtra("BRODCAST_INFO_INTENT", payload.toString());
            intent.putExtra("BRODCAST_INFO_NOTIFICATION_ID", id);
            // NEW_TASK lets the activity start from this non-activity context, and CLEAR_TOP
            // closes activities above an existing instance instead of stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            NotificationBuilder.getManager(getString(R.string.app_name), "PUSH_MESSAGE", true, this)
                    .notify(id, NotificationBuilder.createBuilder(title, body, "PUSH_MESSAGE",
                            NotificationBuilder.createContentIntent(intent, id, this), this).build());
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        try {
            AppPreferences settings = AppPreferences.getInstance(this.getApplicationContext());
            String prevToken = StringUtils.toPlainText(settings.getString("UFT_WEROIGER", ""));
            // Tokens are compared after toPlainText and without regard to case; the token is sent
            // to the server on every call, whether it changed or not.
            if (!prevToken.equalsIgnoreCase(token)) {
                settings.putString("UFT_WEROIGER", token);
                AppSettings.reset();
                settings.putBoolean("KEY_HAS_NOTIF_SENDED", false);
            }
            FirebaseTokenApi.sendPushToken(getApplicationContext());
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }

    }
}
