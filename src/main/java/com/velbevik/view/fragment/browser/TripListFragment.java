/*
 * Lets the user tick which categories of one subject count for the trip. onCreate reads the
 * subject's settings from the "subjectId" argument, and onCreateView starts CategorySelectionTask;
 * onDataLoaded then fills the list from a results array and onUpdateResult shows or hides the
 * no-trip note. A row tap writes the flipped selection straight to the database and re-queries the
 * cursor, so the list shows the stored state.
 */
package com.velbevik.view.fragment.browser;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velbevik.async.TaskRunner;
import com.velbevik.database.Database;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.CategoryQuery;
import com.velbevik.guide.GuideSubject;
import com.velbevik.guide.SubjectSettings;
import com.velbevik.guide.Trip;
import com.velbevik.tools.CursorUtils;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.runawaytrips.guides.alicante.R;

/**
 * The category selection of one subject ("subjectId" argument) for the trip. CategorySelectionTask
 * selects all the subject's categories and loads them; a row click toggles one category. A note is
 * shown while the guide has no trip, refreshed by TripListUpdateTask on resume.
 */
public class TripListFragment extends BaseMtripFragment {

    /**
     * Null when the argument is missing or not positive; getSelection then returns null and
     * toggleCategory leaves the cursor as it is.
     */
    SubjectSettings trip;
    private boolean fromGuide;
    private ListView listView;
    private TextView noTripView;
    private CategoryAdapter adapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing argument and a non-positive id both leave the subject unset; for example,
        // subjectId 0 reads no settings.
        int subjectId = getArguments() != null ? getArguments().getInt("subjectId", -1) : -1;
        if (subjectId > 0) {
            trip = GuideSubject.getSubjectSettings(DatabaseHelper.getInstance(getContext()), subjectId);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.browser_trip_category_fragment, container, false);
        listView = view.findViewById(R.id.tripCategoryList);
        noTripView = view.findViewById(R.id.tripCategoryNoTrip);
        // CursorAdapter takes each row id from the cursor's _id column, and that id is passed on
        // as the category id.
        listView.setOnItemClickListener((parent, row, position, id) -> toggleCategory(row, (int) id));
        // The task is started here rather than in onCreate, so the list and note views already
        // exist; a null name is passed when there is no subject.
        TaskRunner.execute(new CategorySelectionTask(this, trip != null ? trip.name : null));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, so the note follows trips created while the screen was away.
        TaskRunner.execute(new TripListUpdateTask(this));
    }

    @Override
    public void onDestroyView() {
        // changeCursor closes the old cursor, so no cursor outlives the view.
        if (adapter != null) {
            adapter.changeCursor(null);
        }
        super.onDestroyView();
    }

    public void setFromGuide(boolean fromGuide) {
        this.fromGuide = fromGuide;
    }

    /** Whether the selected guide has a trip to add to. */
    boolean checkTrips(Database db) {
        Cursor cursor = Trip.queryTripList(db);
        // True when the trip list has at least one row. The finally block closes the cursor on
        // every path, including when moveToFirst throws.
        try {
            return cursor != null && cursor.moveToFirst();
        } finally {
            CursorUtils.close(cursor);
        }
    }

    /** The subject's categories with their selection flag; null without a subject. */
    Cursor getSelection() {
        return trip != null
                ? CategoryQuery.queryCategoriesForSubject(trip.id, DatabaseHelper.getInstance(getContext()))
                : null;
    }

    /** results: 6, whether the subject is enabled, the category cursor, whether trips exist. */
    void onDataLoaded(Object[] results) {
        // Index 2 holds the cursor, 1 the enabled flag and 3 the trips flag; index 0 is not read
        // here.
        Cursor cursor = (Cursor) results[2];
        // Results that arrive after the view is gone still close their cursor, since no adapter
        // will take it over.
        if (listView == null) {
            CursorUtils.close(cursor);
            return;
        }
        // results[1] enables or disables the list as a whole.
        listView.setEnabled((Boolean) results[1]);
        if (adapter == null) {
            adapter = new CategoryAdapter(getContext(), cursor);
            listView.setAdapter(adapter);
        } else {
            // changeCursor closes the previous cursor, so a reload does not leak it.
            adapter.changeCursor(cursor);
            listView.setAdapter(adapter);
        }
        onUpdateResult((Boolean) results[3]);
    }

    void onUpdateResult(boolean hasTrips) {
        if (noTripView != null) {
            // The note shows only when hasTrips and fromGuide are both false; either one being
            // true hides it.
            noTripView.setVisibility(hasTrips || fromGuide ? View.GONE : View.VISIBLE);
        }
    }

    private void toggleCategory(View row, int categoryId) {
        ToggleButton check = row.findViewById(R.id.checkVisiteIV);
        // The toggle's own clicks are turned off in newView, so the row click flips it here, and
        // its new state is what gets stored.
        check.setChecked(!check.isChecked());
        CategoryQuery.setCategorySelected(check.isChecked(), categoryId, DatabaseHelper.getInstance(getContext()));
        // Re-querying reloads the stored flags, so the row shows what is in the database rather
        // than only the toggled view.
        if (adapter != null && trip != null) {
            adapter.changeCursor(getSelection());
        }
    }

    private static final class CategoryAdapter extends CursorAdapter {

        CategoryAdapter(Context context, Cursor cursor) {
            super(context, cursor, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.list_view_v3_item_navigation_subject_selection, parent, false);
            view.findViewById(R.id.iconITV).setVisibility(View.GONE);
            // With the toggle neither clickable nor focusable, the ListView passes the tap on the
            // row to its OnItemClickListener.
            view.findViewById(R.id.checkVisiteIV).setClickable(false);
            view.findViewById(R.id.checkVisiteIV).setFocusable(false);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ((TextView) view.findViewById(R.id.itemBtn1)).setText(Database.getString(cursor, "ZCATEGORY_ZNAME"));
            // The fallback query has no selection column; its rows were just selected.
            int column = cursor.getColumnIndex("ZCATEGORY_ZISSELECTED");
            ((ToggleButton) view.findViewById(R.id.checkVisiteIV))
                    .setChecked(column == -1 || cursor.getInt(column) == 1);
        }
    }
}
