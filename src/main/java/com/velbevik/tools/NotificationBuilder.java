/*
 * Sets up, opens and removes the app's notifications. getManager registers the channel and returns
 * the system manager, and createContentIntent wraps the activity a tap opens. createBuilder ties
 * the title and body to the channel id and that intent, and the caller posts the result through
 * the manager. cancelNotification removes a notification by id, and clearNotification first reads
 * that id from a push payload.
 */
package com.velbevik.tools;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import org.json.JSONObject;

/**
 * The app's notifications: channels, builders, tap intents and cancelling.
 */
public final class NotificationBuilder {

    private NotificationBuilder() {
    }

    /**
     * The notification manager, with the channel made first (high importance when important).
     */
    public static NotificationManager getManager(String channelName, String channelId, boolean important, Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel with an id that already exists keeps the importance it was first
        // given, so calling this before every post does not reset it.
        manager.createNotificationChannel(new NotificationChannel(channelId, channelName,
                important ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT));
        return manager;
    }

    public static NotificationCompat.Builder createBuilder(String title, String body, String channelId,
            PendingIntent contentIntent, Context context) {
        // A notification needs a small icon, so the platform info icon is used when the app has no
        // icon id (0).
        int icon = context.getApplicationInfo().icon;
        return new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
    }

    public static PendingIntent createContentIntent(Intent intent, int requestCode, Context context) {
        // With FLAG_UPDATE_CURRENT, a request code already in use keeps its pending intent but
        // takes this intent's extras, so different notifications need different codes. Android 12
        // and later require the immutable flag.
        return PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void cancelNotification(int id, Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(id);
        }
    }

    /**
     * Cancels the notification a push payload names in its "notification_id".
     */
    public static void clearNotification(String data, Context context) {
        try {
            // optInt gives -1 when the key is missing or not a number, and only positive ids are
            // cancelled. Malformed JSON throws, is logged, and nothing is cancelled.
            int id = new JSONObject(data).optInt("notification_id", -1);
            if (id > 0) {
                cancelNotification(id, context);
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
    }
}
