package com.velbevik.offline.tasks;

import android.content.Intent;
import android.location.Location;
import android.util.SparseArray;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.velbevik.dao.services.location.LocationService;
import com.velbevik.dao.services.location.LocationAccess;
import com.velbevik.offline.location.LocationRequestManager;
import com.velbevik.view.BaseMainMtripActivity;
import com.velbevik.view.BaseParseActivity;

/**
 * The location tasks of fragments, keyed by task id: a position search run for the fragment
 * through its activity, with the progress shown under code 145 while the screen is blocked.
 */
public final class TaskManager {

    /**
     * The fragment's side of a task, told on the main thread.
     */
    public interface TaskListener {

        /**
         * The position the task looked for.
         */
        void onLocationFound(int id, Location loc);

        /**
         * A fix on the way, for continuous tasks.
         */
        void onLocationChanged(int id, Location loc);

        void onTaskStarted(int task);

        /**
         * The task could not start, for example because the fragment has left its screen.
         */
        void onTaskCancelled(int task);

        /**
         * The task ended without a position.
         */
        void onTaskError(int task);

        void onJobDone(int jobDone);

        /**
         * The task ended, found or not; the listener hands it back through finishTask.
         */
        void onTaskFinished(int task);
    }

    private static final TaskManager INSTANCE = new TaskManager();

    // The tasks that block their screen, until finishTask.
    private final SparseArray<BaseParseActivity> blocking = new SparseArray<>();

    private TaskManager() {
    }

    public static TaskManager getInstance() {
        return INSTANCE;
    }

    /**
     * Looks up the position for task id. Unless silent, the user may be asked for the permission and
     * to switch location on; continuous reports each fix until the search times out; disableScreen
     * blocks the screen with the progress until finishTask. A search cannot be stopped once
     * started, so cancelable changes nothing.
     */
    public void startTask(final int id, boolean silent, boolean continuous, boolean disableScreen, boolean cancelable,
                          final TaskListener listener) {
        FragmentActivity activity = listener instanceof Fragment ? ((Fragment) listener).getActivity() : null;
        if (!(activity instanceof BaseMainMtripActivity) || activity.isFinishing()) {
            listener.onTaskCancelled(id);
            return;
        }
        if (disableScreen && activity instanceof BaseParseActivity) {
            blocking.put(id, (BaseParseActivity) activity);
            ((BaseParseActivity) activity).showProgress(145);
        }
        listener.onTaskStarted(id);
        LocationAccess.requestLocation(id, true, continuous, !silent, !silent, new LocationService.Callback() {
            private boolean found;

            @Override
            public void onLocationChanged(Location location) {
                if (isAttached(listener)) {
                    listener.onLocationChanged(id, location);
                }
            }

            @Override
            public void onSearchStarted() {
            }

            @Override
            public void onSearchFinished() {
                if (!isAttached(listener)) {
                    finishTask(id, listener);
                    return;
                }
                if (!found) {
                    listener.onTaskError(id);
                }
                listener.onTaskFinished(id);
            }

            @Override
            public void onSuccess(Object value) {
                found = true;
                if (isAttached(listener)) {
                    listener.onLocationFound(id, (Location) value);
                }
            }
        }, (BaseMainMtripActivity) activity);
    }

    /**
     * Ends task id: the screen it blocked is released.
     */
    public void finishTask(int id, TaskListener listener) {
        BaseParseActivity activity = blocking.get(id);
        blocking.remove(id);
        if (activity != null) {
            activity.hideProgress(145);
        }
    }

    /**
     * A result that came back to the fragment; the location settings opened for a task answer
     * here.
     */
    public void onActivityResult(int requestCode, Intent data, TaskListener listener) {
        FragmentActivity activity = listener instanceof Fragment ? ((Fragment) listener).getActivity() : null;
        if (activity instanceof BaseMainMtripActivity) {
            LocationRequestManager.getInstance().onActivityResult(requestCode, data, (BaseMainMtripActivity) activity);
        }
    }

    private static boolean isAttached(TaskListener listener) {
        return !(listener instanceof Fragment) || ((Fragment) listener).isAdded();
    }
}
