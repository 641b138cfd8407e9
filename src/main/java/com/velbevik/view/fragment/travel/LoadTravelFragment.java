/*
 * Two tabs swap a TripListFragment in a child container, the active tab is remembered across
 * recreation, and only one background sync runs at a time through TaskRunner. The syncing flag
 * guards restartLoader against overlapping runs and is what shouldKeepRefreshing reports to the
 * list. When a result arrives the flag is cleared, the list in the container is reloaded through
 * onCancel, and the result code goes either to the host Listener or to BitmapBlurrer.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.offline.BitmapBlurrer;
import com.velbevik.offline.VoyageSync;
import com.velbevik.offline.response.ApiResponse;
import com.velbevik.service.ActivityService;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.setting.GeneralSettingsFragment;
import com.runawaytrips.guides.alicante.R;

import org.json.JSONObject;

/**
 * Body of the load screen: the user's coming trips, or the past ones to look through, in a
 * TripListFragment. The voyages are loaded from the server when the screen is first shown and on
 * each pull-to-refresh; the list's spinner stays on until that load is done.
 */
public class LoadTravelFragment extends BaseMtripFragment implements GeneralSettingsFragment.SettingsChangeListener,
        TripListFragment.TripListRefreshCallback {

    /**
     * The activity hosting the load screen.
     */
    public interface Listener {
        /**
         * True while the past trips are looked through: the screen's header makes room for them.
         */
        void setSearchVisible(boolean isSearch);

        /**
         * The voyages were loaded again from the server.
         */
        void onRefreshRequested();
    }

    /**
     * Set in restartLoader before the task starts and cleared first thing in onResult, even when
     * the activity is gone, so a later load can start.
     */
    private boolean syncing;
    /**
     * Which tab is shown; saved under KY_SHOW_PAST so the tab highlight survives recreation, while
     * the fragment manager restores the child list itself.
     */
    private boolean showingPast;
    private TextView comingTab;
    private TextView pastTab;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_load_travel_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        comingTab = view.findViewById(R.id.comingTripsTV);
        pastTab = view.findViewById(R.id.pastTripsTV);
        comingTab.setOnClickListener(v -> showList(false));
        pastTab.setOnClickListener(v -> showList(true));

        // The list is created and the first sync started only on first creation; after recreation
        // the restored child is kept as it is.
        if (savedInstanceState == null) {
            // A first argument of true matches showingPast false, since showList passes !past.
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.loadTravelContainer, TripListFragment.newInstance(true, true))
                    .commit();
            restartLoader();
        } else {
            showingPast = savedInstanceState.getBoolean("KY_SHOW_PAST", false);
        }
        updateTabs();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("KY_SHOW_PAST", showingPast);
    }

    private void showList(boolean past) {
        // Ignores a tap on the tab already shown, and any tap once the activity is gone or the
        // child state is saved, when commit would throw IllegalStateException.
        if (past == showingPast || isActivityGone() || getChildFragmentManager().isStateSaved()) {
            return;
        }
        showingPast = past;
        getChildFragmentManager().beginTransaction()
                .replace(R.id.loadTravelContainer, TripListFragment.newInstance(!past, false))
                .commit();
        updateTabs();
        // A host that does not implement Listener only sees the list change.
        if (getActivity() instanceof Listener) {
            ((Listener) getActivity()).setSearchVisible(past);
        }
    }

    private void updateTabs() {
        comingTab.setSelected(!showingPast);
        pastTab.setSelected(showingPast);
    }

    /**
     * Reloads the user's voyages from the server, then the list.
     */
    @Override
    public void restartLoader() {
        // A call during a running sync is dropped, not queued.
        if (syncing || isActivityGone()) {
            return;
        }
        syncing = true;
        // Captured here so compute and onResult work with this activity rather than calling
        // getActivity later.
        final FragmentActivity activity = getActivity();
        final Context context = activity.getApplicationContext();
        TaskRunner.execute(new BackgroundTask<Integer>() {
            @Override
            protected Integer compute() throws Exception {
                ApiResponse<String> response = ActivityService.getResponse(context);
                // -500 covers a null, failed or empty response; -501 a body that fails to parse or
                // sync; any other code comes from syncVoyages.
                if (response == null || !response.isSuccess() || StringUtils.isEmpty(response.data)) {
                    return -500;
                }
                try {
                    return VoyageSync.syncVoyages(new JSONObject(response.data), activity, context);
                } catch (Exception e) {
                    ErrorLogger.log(e, false);
                    return -501;
                }
            }

            @Override
            public void onResult(Integer code) {
                syncing = false;
                if (isActivityGone()) {
                    return;
                }
                // Runs for every code, -500 and -501 included.
                reloadList();
                // Only -10 reaches the host's onRefreshRequested; every other code goes to
                // BitmapBlurrer.handle, whose cast throws ClassCastException unless the activity
                // is a BaseMtripActivity.
                if (code == -10) {
                    if (activity instanceof Listener) {
                        ((Listener) activity).onRefreshRequested();
                    }
                } else {
                    BitmapBlurrer.handle(code, (BaseMtripActivity) activity);
                }
            }
        });
    }

    @Override
    public boolean shouldKeepRefreshing() {
        return syncing;
    }

    @Override
    public void onSettingsChanged() {
        // Reloads the list without a new sync.
        reloadList();
    }

    private void reloadList() {
        Fragment list = getChildFragmentManager().findFragmentById(R.id.loadTravelContainer);
        // Skipped when the container holds no TripListFragment or that list has no view.
        if (list instanceof TripListFragment && list.getView() != null) {
            ((TripListFragment) list).onCancel();
        }
    }

    @Override
    public void onDestroyView() {
        // Released so destroyed views are not held; the next onViewCreated looks them up again.
        comingTab = null;
        pastTab = null;
        super.onDestroyView();
    }
}
