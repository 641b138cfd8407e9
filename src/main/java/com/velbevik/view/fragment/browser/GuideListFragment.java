package com.velbevik.view.fragment.browser;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.Trip;
import com.velbevik.guide.TripVisit;
import com.velbevik.location.LocationCache;
import com.velbevik.model.AddSource;
import com.velbevik.offline.datasource.PoiDataSource;
import com.velbevik.offline.datasource.PoiDefaultDataSource;
import com.velbevik.state.AppState;
import com.velbevik.view.browse.GuideBrowserListActivity;
import com.velbevik.view.component.AddRemoveButtonTextView;
import com.velbevik.view.component.list.StickyListAdapter;
import com.velbevik.view.fragment.choice.CitySelectorDialogFragment;
import com.velbevik.view.fragment.detail.PoiDialogFragment;
import com.velbevik.view.fragment.poi.list.PoiItemHolder;
import com.runawaytrips.guides.alicante.R;

/**
 * The POI list of a guide subject. Its stored state (subject, filters, selection) is kept per add
 * source, so the list opened to add to the trip keeps its own subject apart from the guide's.
 * Tapping a row opens the POI dialog; the add button puts the POI in the current trip day.
 */
public class GuideListFragment extends ListBrowserFragment implements PoiItemHolder.PoiListListener,
        CitySelectorDialogFragment.CitySelectionListener {

    /**
     * A mode PoiListFragment does not list: its pager uses the default source and comes back to
     * GuideBrowserListActivity.
     */
    private static final int LIST_MODE = 1000;

    @Override
    public String getScreenName() {
        return getAddMode() + "_" + GuideBrowserListActivity.class.getName();
    }

    /**
     * The POI dialog mode the list's rows open in.
     */
    protected int getPoiMode() {
        return LIST_MODE;
    }

    @Override
    public PoiDataSource createDataQuery() {
        return new PoiDefaultDataSource(LocationCache.getInstance().getFreshLocation());
    }

    @Override
    StickyListAdapter createAdapter() {
        return new PoiRowAdapter(this);
    }

    @Override
    final void onSelectionChanged(int poiId, int pos) {
        PoiDialogFragment.showPoiDialogWithMapMode(getPoiMode(), poiId, categoryId, pos, false, getSortMode(), getChildFragmentManager());
    }

    // BackNavigationHandler

    /**
     * Nothing is held back on leaving, so the host screen always navigates on.
     */
    @Override
    public boolean isContentReady() {
        return false;
    }

    /**
     * A search asked for on the list's screen (BaseGuideBrowserListActivity.onSearchRequested)
     * offers the subject's cities, which narrow the list.
     */
    @Override
    public boolean canNavigateBack() {
        CitySelectorDialogFragment.showCitySelector(categoryId, getChildFragmentManager());
        return true;
    }

    // CitySelectionListener: the city is the list's municipality search

    @Override
    public void onCitySelected(String city) {
        onSearchChanged(city);
    }

    @Override
    public String getSelectedCity() {
        return searchQuery != null ? searchQuery : "";
    }

    // KeyProvider: the same keys as the map hosts (subject key as title, no category key)

    @Override
    public String getCurrentPositionKey() {
        return getPositionPoiKey();
    }

    @Override
    public String getCategoryKey() {
        return null;
    }

    @Override
    public String getTitle() {
        return getSubjectKey();
    }

    // PoiListListener

    @Override
    public boolean isDeletable() {
        return false;
    }

    @Override
    public boolean isFavoriteHidden() {
        return false;
    }

    @Override
    public boolean isTitleColorEnabled() {
        return false;
    }

    @Override
    public boolean isRatingEnabled() {
        return subjectSettings != null && subjectSettings.showRating;
    }

    @Override
    public AddSource getAddMode() {
        AddSource source = AppState.getInstance().addSource;
        return source != null ? source : AddSource.GUIDE;
    }

    @Override
    public void onItemClick(int poiId, int position) {
        saveSelection(poiId, position);
    }

    /**
     * In the add-to-trip modes the POI joins the current day and period of the main trip; the
     * accommodation modes open it like a row tap.
     */
    @Override
    public void onAddToListClick(final AddRemoveButtonTextView btn, final int poiId, boolean usedInTrip, int tripPoiId) {
        final AddSource source = getAddMode();
        if (source != AddSource.ADD_TO_MY_TRIP && source != AddSource.ADD_TO_MY_TRIP_FROM_FAVORITE) {
            onItemClick(poiId, -1);
            return;
        }
        TaskRunner.execute(new BackgroundTask<Boolean>() {
            @Override
            protected Boolean compute() throws Exception {
                DatabaseHelper db = DatabaseHelper.getInstance(btn.getContext());
                Trip trip = Trip.getMainTrip(db);
                return trip != null && TripVisit.addVisitAtBestPosition(poiId, trip.currentDay, trip.currentPeriod, trip.pk, db);
            }

            @Override
            public void onResult(Boolean added) {
                if (!isActivityGone() && added != null && added) {
                    btn.setChecked(false);
                }
            }
        });
    }

    @Override
    public boolean isPoiFavorite(int poiId) {
        return readPoiFlag("ZFAVORITE", poiId);
    }

    @Override
    public boolean isInTrip(int id) {
        return readPoiFlag("ZUSEDINTRIP", id);
    }

    private boolean readPoiFlag(String column, int poiId) {
        try (Cursor cursor = DatabaseHelper.getInstance(getContext()).rawQuery(
                "SELECT ifnull(" + column + ",0) FROM ZPOI WHERE Z_PK=?", new String[]{String.valueOf(poiId)})) {
            return cursor != null && cursor.moveToFirst() && cursor.getInt(0) == 1;
        }
    }

    /**
     * One POI row per cursor row, bound by PoiItemHolder.
     */
    static final class PoiRowAdapter extends StickyListAdapter {

        private final PoiItemHolder.PoiListListener listener;

        PoiRowAdapter(PoiItemHolder.PoiListListener listener) {
            super(null);
            this.listener = listener;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PoiItemHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.guide_browser_poi_row, parent, false), 0, listener);
        }
    }
}
