package com.velbevik.services;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Hands the result of adding the geofences back to the task that added them.
 */
final class GeofenceCompleteListener implements OnCompleteListener {
    private final GeofenceHelper$1 task;

    GeofenceCompleteListener(GeofenceHelper$1 task) {
        this.task = task;
    }

    @Override
    public void onComplete(Task result) {
        GeofenceHelper$1.onGeofenceComplete(task, result);
    }
}
