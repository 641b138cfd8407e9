package com.velbevik.view;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velbevik.Navigator;
import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.dao.model.OfflineState;
import com.velbevik.dao.services.SyncControl;
import com.velbevik.database.Database;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.GuideQueries;
import com.velbevik.guide.Trip;
import com.velbevik.tools.CursorUtils;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.trip.TripSync;
import com.runawaytrips.guides.alicante.R;

/**
 * Lists the suggested itineraries of the selected guide: its active template trips, as
 * Trip.queryTemplateList returns them (name in the app language, theme, first visit's picture).
 * Pull to refresh imports the guide's trips from the server again before re-reading the list.
 * Tapping a row makes that template the active trip and opens the trip screen.
 */
public class SuggestedItineraryActivity extends BaseMtripActivity {

    SwipeRefreshLayout refreshLayout;
    private ItineraryAdapter adapter;

    @Override
    protected final void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        setContentView(R.layout.suggested_itinerary_activity);
        findViewById(R.id.backBtn).setOnClickListener(new ItineraryClickListener(this));
        refreshLayout = findViewById(R.id.itineraryRefreshLayout);
        refreshLayout.setOnRefreshListener(new ItineraryRefreshListener(this));
        ListView listView = findViewById(R.id.itineraryListView);
        adapter = new ItineraryAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, row, position, id) -> openItinerary(position));
        TaskRunner.execute(new LoadItinerariesTask(this, false));
    }

    @Override
    public void onDestroy() {
        adapter.changeCursor(null);
        super.onDestroy();
    }

    final void onButtonClicked() {
        closeScreen();
    }

    static void refreshItineraries(SuggestedItineraryActivity activity) {
        TaskRunner.execute(new LoadItinerariesTask(activity, true));
    }

    // The template is shown through its share id: the trip screens read it as the active trip.
    private void openItinerary(int position) {
        Cursor cursor = (Cursor) adapter.getItem(position);
        Trip.setTemplateShareId(Database.getInt(cursor, "ztrip_zidshare"),
                DatabaseHelper.getInstance(getApplicationContext()));
        Navigator.openTrip(this);
    }

    /**
     * Reads the template list off the main thread; with importFirst the guide's trips are
     * downloaded again first. The import stops once the screen is finishing.
     */
    private static final class LoadItinerariesTask extends BackgroundTask<Cursor> implements SyncControl {

        private final SuggestedItineraryActivity activity;
        private final boolean importFirst;

        LoadItinerariesTask(SuggestedItineraryActivity activity, boolean importFirst) {
            this.activity = activity;
            this.importFirst = importFirst;
        }

        @Override
        public void onPrepare() {
            activity.refreshLayout.setRefreshing(true);
        }

        @Override
        protected Cursor compute() {
            Context context = activity.getApplicationContext();
            DatabaseHelper db = DatabaseHelper.getInstance(context);
            if (importFirst) {
                TripSync.importTrips(GuideQueries.getSelectedSku(db), context, this);
            }
            return CursorUtils.prepare(Trip.queryTemplateList(db));
        }

        @Override
        public void onResult(Cursor cursor) {
            if (activity.isFinishing() || activity.isDestroyed()) {
                CursorUtils.close(cursor);
                return;
            }
            activity.refreshLayout.setRefreshing(false);
            activity.adapter.changeCursor(cursor);
        }

        @Override
        public boolean isRunning() {
            return !activity.isFinishing();
        }

        @Override
        public void updateProgress(double[] progress, String message, OfflineState state) {
        }
    }

    private static final class ItineraryAdapter extends CursorAdapter {

        ItineraryAdapter(Context context) {
            super(context, null, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.suggested_itinerary_row, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Column 1 is the translated name, falling back to the trip's own name.
            ((TextView) view.findViewById(R.id.itineraryNameTV)).setText(cursor.getString(1));
            ((TextView) view.findViewById(R.id.itineraryThemeTV)).setText(Database.getString(cursor, "ZTHEME"));
            ImageLoader.loadImage((ImageView) view.findViewById(R.id.itineraryPictureIV),
                    Database.getString(cursor, "DEFAULTPICTURE"), -1);
        }
    }
}
