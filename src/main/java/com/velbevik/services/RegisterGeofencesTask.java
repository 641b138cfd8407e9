/*
 * Loads geofences for a request type off the main thread and registers them. doInBackground fills
 * helper.geofences and reports whether any were found. onPostExecute runs only when
 * PermissionUtils.hasPermission holds: it clears IS_GEOFENCE_ACTIVED, adds the geofences through
 * helper.client, and then calls NotificationReceiver.schedule. onGeofenceComplete, given the add
 * task's result, marks geofencing active in LocationStore only when the add succeeded.
 */
package com.velbevik.services;

import android.os.AsyncTask;

import com.google.android.gms.tasks.Task;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.dao.services.location.LocationStore;
import com.velbevik.guide.NotificationQueries;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.PermissionUtils;
import com.velbevik.tools.Tracer;

final class RegisterGeofencesTask extends AsyncTask {
    final GeofenceHelper helper;
    final int requestType;

    RegisterGeofencesTask(GeofenceHelper helper, int requestType) {
        super();
        this.helper = helper;
        this.requestType = requestType;
    }

    @Override
    protected final Object doInBackground(Object[] objects) {
        return loadGeofences();
    }

    @Override
    protected final void onPostExecute(Object o) {
        // The cast never sees null, because loadGeofences returns only true or false.
        Boolean needNotification = (Boolean) o;
        super.onPostExecute(needNotification);

        try {
            if (PermissionUtils.hasPermission(helper.context)) {
                if (needNotification) {
                    AppPreferences.getInstance(helper.context).putBoolean("IS_GEOFENCE_ACTIVED", false);
                    helper.client
                            .addGeofences(helper.getGeofences(), helper.getPendingIntent())
                            .addOnCompleteListener(new GeofenceCompleteListener(this));
                }
                // This runs whenever permission holds, even when no geofences were found or added.
                NotificationReceiver.schedule(true, requestType, false, helper.context);
            }

        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
    }

    private Boolean loadGeofences() {
        getClass().getName();
        new Tracer();
        try {
            helper.geofences = NotificationQueries.loadGeofences(requestType, AppPreferences.getAccountShareId(helper.context), DatabaseHelper.getInstance(helper.context));
            if (helper.geofences.isEmpty()) {
                return false;
            } else {
                return true;
            }
        } catch (Exception ex) {
            // Any failure in the query counts as no geofences, so nothing is added.
            ErrorLogger.log(ex, false);
            return false;
        }
    }

    static void onGeofenceComplete(RegisterGeofencesTask task, Task result) {
        if (result.isSuccessful()) {
            LocationStore.setGeofenceActive(task.helper.context, true);
        }
    }
}
