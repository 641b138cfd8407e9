/*
 * Success listener that calls GeofenceHelper.onGeofenceAdded with the helper and request code
 * given at construction, ignoring the task result.
 */
package com.velbevik.services;

import com.google.android.gms.tasks.OnSuccessListener;

public final class ReceiverSuccessListener implements OnSuccessListener {
    private final GeofenceHelper receiver;
    private final int requestCode;

    public ReceiverSuccessListener(GeofenceHelper receiver, int requestCode) {
        this.receiver = receiver;
        this.requestCode = requestCode;
    }

    @Override
    public final void onSuccess(Object o) {
        GeofenceHelper.onGeofenceAdded(this.receiver, this.requestCode);
    }
}
