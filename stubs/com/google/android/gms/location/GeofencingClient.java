/*
 * Stand-in for the geofencing client of Google Play services (play-services-location's GeofencingClient,
 * left out of the library's classes by build/android.sh). The real client hands the fences to the Play
 * services host, which these machines lack. This one keeps the registered fences, with the PendingIntent
 * each was added with, in the process; enter() plays the host's part when the device enters a fence: it
 * sends that PendingIntent with the fence, which GeofencingEvent.fromIntent reads back.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingClient {

    static final String EXTRA_REQUEST_ID = "com.google.android.gms.location.stand-in.request_id";

    private static final Map<String, Geofence> FENCES = new LinkedHashMap<>();
    private static final Map<String, PendingIntent> INTENTS = new LinkedHashMap<>();

    private final Context context;

    public GeofencingClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        synchronized (FENCES) {
            for (Geofence fence : request.getGeofences()) {
                FENCES.put(fence.getRequestId(), fence);
                INTENTS.put(fence.getRequestId(), pendingIntent);
            }
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        synchronized (FENCES) {
            for (Iterator<Map.Entry<String, PendingIntent>> it = INTENTS.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, PendingIntent> entry = it.next();
                if (entry.getValue().equals(pendingIntent)) {
                    FENCES.remove(entry.getKey());
                    it.remove();
                }
            }
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(List<String> requestIds) {
        synchronized (FENCES) {
            for (String id : requestIds) {
                FENCES.remove(id);
                INTENTS.remove(id);
            }
        }
        return Tasks.forResult(null);
    }

    /** The ids of the fences registered now. */
    public static List<String> registered() {
        synchronized (FENCES) {
            return new ArrayList<>(FENCES.keySet());
        }
    }

    /** The device enters the fence: its PendingIntent is sent with it. False when no such fence is registered. */
    public static boolean enter(Context context, String requestId) throws PendingIntent.CanceledException {
        PendingIntent pendingIntent;
        synchronized (FENCES) {
            pendingIntent = INTENTS.get(requestId);
        }
        if (pendingIntent == null) {
            return false;
        }
        pendingIntent.send(context, 0, new Intent().putExtra(EXTRA_REQUEST_ID, requestId));
        return true;
    }

    static Geofence fence(String requestId) {
        synchronized (FENCES) {
            return FENCES.get(requestId);
        }
    }
}
