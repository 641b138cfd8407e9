package com.velbevik.offline.location;

import android.content.Intent;
import android.location.Location;
import android.provider.Settings;
import android.util.SparseArray;

import androidx.core.app.ActivityCompat;

import com.velbevik.dao.services.location.LocationService;
import com.velbevik.offline.permissions.LocationPermissions;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.BaseMainMtripActivity;
import com.velbevik.view.fragment.base.ConfirmDialog;
import com.runawaytrips.guides.alicante.R;

import java.lang.ref.WeakReference;

/**
 * Runs the location requests of the screens, keyed by request id. A request first gets the
 * permission (asking for it when allowed to), then has location switched on (offering the system
 * settings when allowed to), then searches. The screen hears the outcome through its Listener
 * methods, all on the main thread.
 */
public final class LocationRequestManager {

    /**
     * The screen's side of a request.
     */
    public interface Listener {

        /**
         * The search found nothing; loc is the last known position, or null.
         */
        void onLocationError(int reqId, Location loc);

        /**
         * Location is switched off and stays off.
         */
        void onLocationUnavailable(int reqId);

        /**
         * The location permission was refused.
         */
        void onLocationDenied(int reqId);

        void onLocationUpdate(int reqId, Location loc);

        /**
         * A search started (STATUS_SEARCHING) or ended (STATUS_IDLE).
         */
        void onStatusChanged(int status);
    }

    public static final int STATUS_IDLE = 0;
    public static final int STATUS_SEARCHING = 1;

    private static final LocationRequestManager INSTANCE = new LocationRequestManager();

    private final SparseArray<Request> pending = new SparseArray<>();

    private LocationRequestManager() {
    }

    public static LocationRequestManager getInstance() {
        return INSTANCE;
    }

    /**
     * Starts request reqId for the activity. fine also uses GPS; continuous reports each fix until
     * the search times out; askPermission asks for a missing permission instead of failing;
     * showDialog offers the location settings when location is off.
     */
    public void request(int reqId, boolean fine, boolean continuous, boolean askPermission, boolean showDialog,
                        BaseMainMtripActivity activity) {
        start(new Request(reqId, fine, continuous, askPermission, showDialog, activity, null));
    }

    /**
     * Same steps, with the outcome going to a search callback instead of the activity's Listener
     * methods; LocationAccess starts its requests here.
     */
    public void request(int reqId, boolean fine, boolean continuous, boolean askPermission, boolean showDialog,
                        LocationService.Callback callback, BaseMainMtripActivity activity) {
        start(new Request(reqId, fine, continuous, askPermission, showDialog, activity, callback));
    }

    private void start(Request request) {
        BaseMainMtripActivity activity = request.activity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        pending.put(request.reqId, request);
        if (!LocationPermissions.isGranted(activity)) {
            if (request.askPermission) {
                ActivityCompat.requestPermissions(activity, LocationPermissions.PERMISSIONS, request.reqId);
            } else {
                denied(request);
            }
            return;
        }
        continueEnabled(request);
    }

    private void continueEnabled(Request request) {
        BaseMainMtripActivity activity = request.activity();
        if (activity == null || activity.isFinishing()) {
            pending.remove(request.reqId);
            return;
        }
        if (LocationService.isEnabled(activity, request.fine)) {
            search(request);
        } else if (request.showDialog && !request.dialogShown) {
            request.dialogShown = true;
            showEnableDialog(request.reqId, activity);
        } else {
            pending.remove(request.reqId);
            if (request.callback != null) {
                request.callback.onSearchStarted();
                request.callback.onSearchFinished();
            } else {
                activity.onLocationUnavailable(request.reqId);
            }
        }
    }

    private void search(final Request request) {
        pending.remove(request.reqId);
        final BaseMainMtripActivity activity = request.activity();
        if (request.callback != null) {
            LocationService.search(activity, request.fine, request.continuous, request.callback);
            return;
        }
        LocationService.search(activity, request.fine, request.continuous, new LocationService.Callback() {
            private boolean found;

            @Override
            public void onLocationChanged(Location location) {
                if (!activity.isFinishing()) {
                    activity.onLocationUpdate(request.reqId, location);
                }
            }

            @Override
            public void onSearchStarted() {
                activity.onStatusChanged(STATUS_SEARCHING);
            }

            @Override
            public void onSearchFinished() {
                if (activity.isFinishing()) {
                    return;
                }
                if (!found) {
                    activity.onLocationError(request.reqId, LocationService.lastKnown(activity));
                }
                activity.onStatusChanged(STATUS_IDLE);
            }

            @Override
            public void onSuccess(Object value) {
                found = true;
                if (!activity.isFinishing()) {
                    activity.onLocationUpdate(request.reqId, (Location) value);
                }
            }
        });
    }

    /**
     * Asks whether to open the location settings. The settings action is the dialog's data, so
     * its positive answer reaches SetupHelper.handle, which has the action dispatched here.
     */
    private static void showEnableDialog(int reqId, BaseMainMtripActivity activity) {
        ConfirmDialog.show(reqId, activity.getString(R.string.Settings), ViewUtils.getCancelLabel(activity),
                activity.getString(R.string.Enable_location_tracking), Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                true, activity.getSupportFragmentManager());
    }

    private void denied(Request request) {
        pending.remove(request.reqId);
        BaseMainMtripActivity activity = request.activity();
        if (request.callback != null) {
            request.callback.onSearchStarted();
            request.callback.onSearchFinished();
        } else if (activity != null) {
            activity.onLocationDenied(request.reqId);
        }
    }

    /**
     * The answer to the permission request of request code; false when no request waits on it.
     */
    public boolean onPermissionsResult(int code, boolean granted, BaseMainMtripActivity activity) {
        Request request = pending.get(code);
        if (request == null) {
            return false;
        }
        // The screen may have been recreated while the system asked.
        request.activityRef = new WeakReference<>(activity);
        if (granted) {
            continueEnabled(request);
        } else {
            denied(request);
        }
        return true;
    }

    /**
     * A location dialog asks for its action: for a request waiting on location being switched on,
     * the system's location settings open, and the request goes on when the user comes back.
     */
    public void dispatch(int code, BaseMainMtripActivity activity) {
        Request request = pending.get(code);
        if (request == null || activity == null) {
            return;
        }
        request.inSettings = true;
        try {
            activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), code);
        } catch (Exception e) {
            request.inSettings = false;
            continueEnabled(request);
        }
    }

    /**
     * The location dialog of request code went away; unless its action took the user to the
     * settings, location stays off for that request.
     */
    public void onDialogClosed(int code) {
        Request request = pending.get(code);
        if (request != null && request.dialogShown && !request.inSettings) {
            continueEnabled(request);
        }
    }

    /**
     * Back from the location settings: the request waiting under requestCode checks location again.
     */
    public void onActivityResult(int requestCode, Intent data, BaseMainMtripActivity activity) {
        // The user may have changed the permission in the settings too.
        LocationPermissions.refresh();
        Request request = pending.get(requestCode);
        if (request == null || !request.inSettings) {
            return;
        }
        request.inSettings = false;
        request.activityRef = new WeakReference<>(activity);
        continueEnabled(request);
    }

    private static final class Request {
        final int reqId;
        final boolean fine;
        final boolean continuous;
        final boolean askPermission;
        final boolean showDialog;
        final LocationService.Callback callback;
        WeakReference<BaseMainMtripActivity> activityRef;
        boolean dialogShown;
        boolean inSettings;

        Request(int reqId, boolean fine, boolean continuous, boolean askPermission, boolean showDialog,
                BaseMainMtripActivity activity, LocationService.Callback callback) {
            this.reqId = reqId;
            this.fine = fine;
            this.continuous = continuous;
            this.askPermission = askPermission;
            this.showDialog = showDialog;
            this.callback = callback;
            this.activityRef = new WeakReference<>(activity);
        }

        BaseMainMtripActivity activity() {
            return activityRef.get();
        }
    }
}
