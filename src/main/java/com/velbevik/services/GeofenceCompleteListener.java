package com.velbevik.services;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Hands the result of adding the geofences back to the task that added them.
 */
final class GeofenceCompleteListener implements OnCompleteListener {
    private final RegisterGeofencesTask task;

    GeofenceCompleteListener(RegisterGeofencesTask task) {
        this.task = task;
    }

    @Override
    public void onComplete(Task result) {
        RegisterGeofencesTask.onGeofenceComplete(task, result);
    }
}
