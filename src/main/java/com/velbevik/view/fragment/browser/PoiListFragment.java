package com.velbevik.view.fragment.browser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.Trip;
import com.velbevik.model.AddSource;
import com.velbevik.offline.datasource.PoiDataSource;
import com.velbevik.state.AppState;
import com.velbevik.view.component.list.StickyListAdapter;
import com.velbevik.view.fragment.poi.list.PoiItemHolder;
import com.runawaytrips.guides.alicante.R;

/**
 * A place list with a screen of its own (getActivityClassName, whose name keys its stored state),
 * a header row above the places and a footer row below them, each set up by the subclass. Its
 * places are those of createDataSource, read after the main trip; its rows those of buildAdapter.
 */
public abstract class PoiListFragment extends GuideListFragment {

    /**
     * The state of the list's page that a reset clears.
     */
    static final class PageState {
        boolean visible;
    }

    /** Where the listed places are added from; initDefaults sets it. */
    protected AddSource addSource;
    /** The main trip, read before the places. */
    protected Trip trip;
    /** What the filter dialog opens on. */
    protected Object album;
    /** Set when the list's state changed since it was saved. */
    protected boolean hasChanges;
    PageState pageState = new PageState();

    /**
     * Whether the list shows a map beside its places.
     */
    protected abstract boolean hasMapView();

    abstract void setupHeader(View header);

    abstract void setupFooter(View footer);

    public abstract PoiDataSource createDataSource();

    abstract StickyListAdapter buildAdapter();

    public abstract String getActivityClassName();

    /**
     * The add source is the one the places were opened with.
     */
    public void initDefaults() {
        addSource = AppState.getInstance().addSource;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initDefaults();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_browser_poi_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupHeader(view.findViewById(R.id.listHeaderTV));
        setupFooter(view.findViewById(R.id.listFooterTV));
    }

    @Override
    public String getScreenName() {
        return getActivityClassName();
    }

    @Override
    public AddSource getAddMode() {
        return addSource != null ? addSource : super.getAddMode();
    }

    @Override
    public PoiDataSource createDataQuery() {
        trip = Trip.getMainTrip(DatabaseHelper.getInstance(getContext()));
        return createDataSource();
    }

    @Override
    StickyListAdapter createAdapter() {
        return buildAdapter();
    }

    /**
     * The search asked for on the list's screen opens its filter.
     */
    @Override
    public boolean canNavigateBack() {
        showFilterDialog();
        return true;
    }

    /**
     * By default the filter is the subject's cities.
     */
    public void showFilterDialog() {
        super.canNavigateBack();
    }

    /**
     * The filter dialog's answer: its sort mode and whether only favourites are kept.
     */
    public void onFilterChanged(String sortMode, boolean withFavorites) {
    }

    /**
     * Forgets the list's stored search, message, subject and municipality.
     */
    public void resetState() {
        saveState(false);
        hasChanges = false;
    }

    public final void setSearchOpen(boolean open) {
        activityDelegate.putBoolean(getSearchOpenKey(), open);
    }

    /**
     * One place row per cursor row, in the given list mode of PoiItemHolder.
     */
    final class PoiListAdapter extends StickyListAdapter {

        private final int mode;

        PoiListAdapter(int mode) {
            super(null);
            this.mode = mode;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PoiItemHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.guide_browser_poi_row, parent, false), mode, PoiListFragment.this);
        }
    }
}
