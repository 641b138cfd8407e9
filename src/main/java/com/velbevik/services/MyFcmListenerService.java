package com.velbevik.services;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;

import java.util.Map;

/**
 * Passes on only data messages and records token changes in settings.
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
        // Messages with no data payload never reach the superclass handler.
        if (data != null && !data.isEmpty()) {
            super.onMessageReceived(message);
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        try {
            AppSettings2 settings = AppSettings2.getInstance(this.getApplicationContext());
            String prevToken = StringUtils.toPlainText(settings.getString("UFT_WEROIGER", ""));
            // On a changed token, store it, reset AppSettings and clear KEY_HAS_NOTIF_SENDED. An
            // unchanged token, compared ignoring case, leaves everything as is.
            if (!prevToken.equalsIgnoreCase(token)) {
                settings.putString("UFT_WEROIGER", token);
                AppSettings.reset();
                settings.putBoolean("KEY_HAS_NOTIF_SENDED", false);
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }

    }
}
