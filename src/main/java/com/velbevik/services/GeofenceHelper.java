package com.velbevik.services;

import android.app.PendingIntent;
import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.velbevik.dao.services.location.LocationStore;
import com.velbevik.tools.ErrorLogger;

import java.util.List;

/**
 * Registers the geofences of one voyage's contextual notifications with Play Services. Each
 * voyage has its own PendingIntent to NotificationReceiver, so its geofences can be removed
 * together.
 */
public final class GeofenceHelper {
    final Context context;
    final GeofencingClient client;
    final int voyageId;
    List<Geofence> geofences;

    private GeofenceHelper(int voyageId, Context context) {
        this.context = context.getApplicationContext();
        this.client = LocationServices.getGeofencingClient(this.context);
        this.voyageId = voyageId;
    }

    /**
     * Loads today's geofences of the voyage in the background and adds them; the next day's
     * registration is then scheduled.
     */
    public static void register(int voyageId, Context context) {
        new RegisterGeofencesTask(new GeofenceHelper(voyageId, context), voyageId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void clear(int voyageId, Context context) {
        try {
            GeofenceHelper helper = new GeofenceHelper(voyageId, context);
            helper.client.removeGeofences(helper.getPendingIntent()).addOnSuccessListener(NoOpSuccessListener.NO_OP);
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
    }

    static void remove(List<String> requestIds, Context context) {
        LocationServices.getGeofencingClient(context.getApplicationContext()).removeGeofences(requestIds)
                .addOnSuccessListener(NoOpSuccessListener.NO_OP);
    }

    static void onGeofenceAdded(GeofenceHelper helper, int requestCode) {
        LocationStore.setGeofenceActive(helper.context, true);
    }

    GeofencingRequest getGeofences() {
        return new GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                .addGeofences(geofences)
                .build();
    }

    PendingIntent getPendingIntent() {
        // Play Services fills in the triggering geofences, so the intent has to stay mutable.
        return PendingIntent.getBroadcast(context, voyageId, NotificationReceiver.buildGeofenceIntent(voyageId, context),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }
}
