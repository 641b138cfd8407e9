/*
 * Builds the screen, then fetches the user's saved itineraries for the selected guide on a
 * background task and turns each JSON entry into a TripPayload. On the UI thread the result
 * replaces both the payload list and the adapter's names together, so a row's position indexes the
 * payload behind it. Retry, the top refresh button and a pull all run the same load. A tap imports
 * the chosen payload in the background, then opens the trip screen and closes this one, or shows a
 * retry message.
 */
package com.velbevik.view.trip;

import android.content.Context;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velbevik.Navigator;
import com.velbevik.api.TripApi;
import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.GuideQueries;
import com.velbevik.guide.TripPayload;
import com.velbevik.view.BaseMtripActivity;
import com.runawaytrips.guides.alicante.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * "Load an itinerary" of the trip screen's online options: the itineraries the signed-in user saved
 * online for the selected guide (TripSync.saveItinerary), from the app's server. A tap makes one the
 * trip (TripSync.importTrip) and opens the trip screen. A failed load shows the retry button; the
 * top refresh button and a pull load the list again.
 */
public class LoadTripActivity extends BaseMtripActivity {

    /**
     * The spinner for the current load: onPrepare turns it on and onResult turns it off.
     */
    SwipeRefreshLayout refreshLayout;
    /**
     * Kept parallel to the adapter: row i shows trips[i].name, so the click position indexes this
     * list directly.
     */
    private final List<TripPayload> trips = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected final void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        setContentView(R.layout.load_trip_activity);
        findViewById(R.id.retryBtn).setOnClickListener(new ClickListener(this));
        findViewById(R.id.refreshBtn).setOnClickListener(view -> onClickTopButtonRefresh());
        refreshLayout = findViewById(R.id.loadTripRefreshLayout);
        refreshLayout.setOnRefreshListener(new RefreshListener(this));
        ListView listView = findViewById(R.id.loadTripListView);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        listView.setAdapter(adapter);
        // This only holds because onResult fills trips and the adapter in the same order.
        listView.setOnItemClickListener((parent, row, position, id) -> importTrip(trips.get(position)));
        loadTrips();
    }

    final void onClickButtonRetry() {
        // The error panel is hidden before reloading, and onResult shows it again only if this
        // load fails too.
        findViewById(R.id.loadTripErrorLL).setVisibility(android.view.View.GONE);
        loadTrips();
    }

    final void onClickTopButtonRefresh() {
        loadTrips();
    }

    /**
     * Each call starts its own task, and each onResult clears and refills the list, so when loads
     * overlap the one that finishes last decides what is shown.
     */
    private void loadTrips() {
        // The background step uses the application context, so the work does not depend on this
        // activity instance.
        final Context context = getApplicationContext();
        TaskRunner.execute(new BackgroundTask<List<TripPayload>>() {
            @Override
            public void onPrepare() {
                refreshLayout.setRefreshing(true);
            }

            @Override
            protected List<TripPayload> compute() throws Exception {
                JSONArray list = TripApi.getUserTripList(GuideQueries.getSelectedSku(DatabaseHelper.getInstance(context)), context);
                // A null list means the fetch failed, and returning null makes onResult show the
                // error panel.
                if (list == null) {
                    return null;
                }
                List<TripPayload> result = new ArrayList<>();
                for (int i = 0; i < list.length(); i++) {
                    JSONObject json = list.getJSONObject(i);
                    TripPayload payload = new TripPayload();
                    payload.shareId = json.optInt("id");
                    payload.userId = json.optInt("user_id");
                    payload.name = json.optString("name");
                    // dates come in whole seconds, as saveItinerary sends them
                    payload.startDate = new Date(json.optLong("start_date") * 1000);
                    // A missing or non-numeric field gives 0 from optLong, so the date falls back
                    // to the epoch. The same applies to start_date.
                    payload.endDate = new Date(json.optLong("end_date") * 1000);
                    payload.urlPath = json.optString("url_path");
                    // A trip without visits gets an empty array rather than null.
                    payload.visits = json.has("visits") ? json.getJSONArray("visits") : new JSONArray();
                    result.add(payload);
                }
                return result;
            }

            @Override
            public void onResult(List<TripPayload> result) {
                // The result can arrive after the screen has closed, and then no views are
                // touched.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                refreshLayout.setRefreshing(false);
                // An empty but successful result hides the panel and leaves the list empty. Only
                // null shows the panel.
                findViewById(R.id.loadTripErrorLL).setVisibility(result == null ? android.view.View.VISIBLE : android.view.View.GONE);
                // Both lists are cleared even on failure, so a failed reload removes the rows
                // shown before.
                trips.clear();
                adapter.clear();
                if (result != null) {
                    trips.addAll(result);
                    for (TripPayload trip : result) {
                        adapter.add(trip.name);
                    }
                }
            }
        });
    }

    /**
     * There is no spinner or guard here, so each tap starts its own import.
     */
    private void importTrip(final TripPayload trip) {
        final Context context = getApplicationContext();
        TaskRunner.execute(new BackgroundTask<Boolean>() {
            @Override
            protected Boolean compute() {
                return TripSync.importTrip(trip, DatabaseHelper.getInstance(context));
            }

            @Override
            public void onResult(Boolean imported) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                // A null result counts as a failure, the same as false.
                if (imported != null && imported) {
                    Navigator.openTrip(LoadTripActivity.this);
                    // The screen is finished so that going back from the trip screen does not
                    // return here.
                    finish();
                } else {
                    Navigator.showMessage(getString(R.string.Please_retry), LoadTripActivity.this);
                }
            }
        });
    }
}
