/*
 * Stand-in for Google Play services' GeofencingEvent (play-services-location, left out of the library's
 * classes by build/android.sh): reads back the fence that the GeofencingClient stand-in sends when the
 * device enters it.
 */
package com.google.android.gms.location;

import android.content.Intent;

import java.util.Collections;
import java.util.List;

public class GeofencingEvent {

    private final List<Geofence> triggering;

    private GeofencingEvent(List<Geofence> triggering) {
        this.triggering = triggering;
    }

    /** Null for an intent that carries no geofence event. */
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null || !intent.hasExtra(GeofencingClient.EXTRA_REQUEST_ID)) {
            return null;
        }
        Geofence fence = GeofencingClient.fence(intent.getStringExtra(GeofencingClient.EXTRA_REQUEST_ID));
        return new GeofencingEvent(fence != null ? Collections.singletonList(fence) : null);
    }

    public boolean hasError() {
        return false;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggering;
    }
}
