package com.velbevik.tools;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Withdraws the alarms that drive the reminder receivers, keyed by request code and intent: the
 * receivers' own schedule methods then set each alarm for its time.
 */
public final class IntentBroadcaster {

    private IntentBroadcaster() {
    }

    /**
     * Withdraws the alarm set with this code and intent (as cancel); nothing is broadcast.
     */
    public static void send(int requestCode, Intent intent, Context context) {
        cancel(requestCode, intent, context);
    }

    /**
     * Cancels the alarm set with this code and intent, and the pending intent itself.
     */
    public static void cancel(int requestCode, Intent intent, Context context) {
        PendingIntent pending = PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pending == null) {
            return;
        }
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager != null) {
            manager.cancel(pending);
        }
        pending.cancel();
    }
}
