/*
 * Base for screens that list guide items from a cursor in a sticky-header grid, with sort modes,
 * date ranges and a search string kept in the activity's session state. onViewCreated starts a
 * background task: compute loads subject settings and sort options and passes 2 and then 3 to
 * addArgs, and onProgress acts on those values by attaching the adapter and restoring scroll and
 * search once, then by deriving dates and restarting the loader. Each load queries the
 * PoiDataSource from createDataQuery with the current fields. Every session key joins the runtime
 * class name with the guide id, and several also include categoryId.
 */
package com.velbevik.view.fragment.browser;

import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.velbevik.state.AppState;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.dao.services.location.LocationAccess;
import com.velbevik.guide.CategoryQuery;
import com.velbevik.guide.GuideSubject;
import com.velbevik.guide.SubjectSettings;
import com.velbevik.guide.Trip;
import com.velbevik.location.LocationCache;
import com.velbevik.model.AddSource;
import com.velbevik.offline.datasource.PoiDataSource;
import com.velbevik.osm.bounds.RegionBounds;
import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ToastUtils;
import com.velbevik.tools.Tracer;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.KeyProvider;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.list.StickyListAdapter;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.browser.panel.FilterPanel;
import com.velbevik.view.fragment.browser.panel.SelectionPanel;
import com.velbevik.view.fragment.browser.panel.SortPanel;
import com.velbevik.view.loader.AbstractCursorLoader;
import com.runawaytrips.guides.alicante.R;

import java.util.Date;

/**
 * Base fragment that lists guide items in a sticky-header grid, with
 * sorting, date filters and search.
 */
public abstract class ListBrowserFragment extends BaseMtripFragment
        implements AbsListView.OnScrollListener, LoaderManager.LoaderCallbacks,
        BaseMtripFragment.BackNavigationHandler,
        FilterPanel.FilterListener,
        SortPanel.SortListener, SelectionPanel.SelectionListener, KeyProvider {

    // ---------------------------------------------------------------------------------------------
    // Members
    // ---------------------------------------------------------------------------------------------

    // Defines whether to keep position or not.
    protected boolean keepPosition = false;
    /**
     * isScrolling follows the grid's scroll state; firstLoad is cleared after the first delivered
     * result.
     */
    private boolean isScrolling = true, firstLoad = true;

    // Controls for the results.
    private StickyListAdapter listAdapter;

    /**
     * Cleared and nulled in onDestroy.
     */
    private SparseBooleanArray checkedItems = new SparseBooleanArray();

    // Track the current first visible position in the grid.
    private int pendingScrollPosition = -1;
    // Track the current scroll state and position.
    private int scrollState, firstVisibleItem, visibleItemCount;

    // Sort criteria.
    private String sortMode;
    /**
     * Null when the sort mode needs no date range; both are passed to each query.
     */
    private Date startDate, endDate;

    // Calendar.
    private Trip calendar;

    // Current user location.
    private Location userLocation;

    /**
     * Reverse sort flag, stored per screen and category under getOptionsKey.
     */
    protected boolean reverseOrder;

    /**
     * Read from the subject key in loadSettings; until then it is 0, so key getters that include
     * it point at category 0.
     */
    protected int categoryId;

    protected SubjectSettings subjectSettings;
    protected String searchQuery;

    private StickyListHeadersRecyclerGridView recyclerView;

    /**
     * Guards the one-time restore of scroll position and search in onProgress.
     */
    private boolean initialized = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.guide_browser_coupon_list_activity_new, container,
                false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Call the super class impl.
        super.onViewCreated(view, savedInstanceState);

        // onPrepare sets up recyclerView and listAdapter, which onProgress then uses without null
        // checks.
        TaskRunner.execute(new BackgroundTask()
        {
            @Override
            public void onProgress(final Object... values)
            {
                try
                {
                    if (isActivityGone())
                    {
                        return;
                    }

                    // The first progress value is parsed as an int, so anything non-numeric throws
                    // and is logged by the catch below.
                    if (values == null || values.length <= 0 || values[0] == null) {
                        return;
                    }

                    int updateValue = Integer.parseInt(values[0].toString());
                    if (updateValue == 3) {

                        // Only the two date-based sort modes get a range; for example "ac_date"
                        // combines the stored trip start and end, each -1 when unset, with the
                        // main trip.
                        if ("trip_dates".equalsIgnoreCase(sortMode) ||
                                "ac_date".equalsIgnoreCase(sortMode)) {

                            // calculate filter ranges.
                            long tripStart = activityDelegate.getLong(getStartDateKey(), -1L);
                            long tripEnd = activityDelegate.getLong(getEndDateKey(), -1L);
                            Trip trip = calendar;
                            SubjectSettings settings = subjectSettings;
                            if (settings != null) {
                                settings.getSettingKey();
                            }

                            Date[] range = ToastUtils.getDateRange(tripStart, tripEnd, trip);
                            // saveFilters restarts the loader, so the query runs with the resolved
                            // sort mode and dates.
                            saveFilters(sortMode, range[0], range[1], reverseOrder);
                        } else {
                            // other sort modes need no date range.
                            saveFilters(sortMode, null, null, reverseOrder);
                        }
                    }
                    else if(updateValue == 2) {

                        if (!initialized) {
                            initialized = true;
                            // get the first visible position.
                            pendingScrollPosition = activityDelegate.getInt(getSelectionKey(), 0);

                            // get the search string.
                            searchQuery = activityDelegate.
                                    getString(getMunicipalityKey(), "");

                            // The stored message is cleared once per fragment instance.
                            activityDelegate.putString(getMessageKey(), "");
                        }

                        // Category 900001 is always marked offline, whatever the connection.
                        listAdapter.online = categoryId != 900001 && hasNetworkConnection();
                        recyclerView.setAdapter(listAdapter);
                    }
                }
                catch (Exception e)
                {
                    ErrorLogger.log(e, false);
                }
            }

            @Override
            public void onPrepare()
            {
                // Paired with the show or hide in onResult, both using id 145.
                showActivityMessage(145);

                recyclerView = getView().findViewById(R.id.recyclerViewList);
                UtilsRecyclerView.setup(recyclerView, false, 1, getContext());

                if (listAdapter == null) {
                    listAdapter = createAdapter();
                }
            }

            @Override
            public void onResult(final Object result)
            {
                // compute returns false when no subject settings apply, so the progress is hidden
                // without any load.
                Boolean ready = (Boolean)result;
                if (!isActivityGone())
                {
                    if (ready != null && ready) {
                        showMessageById(145);
                    }
                    else {
                        ((BaseMtripActivity) getActivity()).hideProgress(145);
                    }
                }
            }

            @Override
            public Object compute()
                    throws Exception
            {
                // Get subject id from state and extract the settings.
                loadSettings();

                // Example: categoryId 0 with settings that have no preset stops here, and neither
                // 2 nor 3 is passed to addArgs.
                if (subjectSettings == null || (categoryId <= 0 && !subjectSettings.hasPreset())) {
                    return false;
                }
                addArgs(2);

                // initialize state.
                calendar = Trip.getMainTrip(DatabaseHelper.getInstance(getContext()));

                // The resolved sort mode replaces any earlier one; reverseOrder comes from the
                // per-category options key, which is only right now that loadSettings has set
                // categoryId.
                sortMode = ViewUtils.resolveSortMode(categoryId, subjectSettings.getSettingKey(),
                        calendar, getFilterKey(), DatabaseHelper.getInstance(getContext()));
                reverseOrder = activityDelegate.getBoolean(getOptionsKey(), false);

                RegionBounds.loadCurrent(DatabaseHelper.getInstance(getContext()));

                addArgs(3);

                return true;
            }
        });
    }

    @Override
    public void onPause() {
        if (recyclerView == null) {
            super.onPause();
            return;
        }

        // Only a first position above 0 is written, and nothing when keepPosition is set;
        // onProgress reads it back once as pendingScrollPosition.
        if (!this.keepPosition && recyclerView.getFirstVisiblePosition() > 0) {
            this.activityDelegate.putInt(getSelectionKey(), recyclerView.getFirstVisiblePosition());
        }
        super.onPause();
    }

    /**
     * Runtime class name, so each subclass gets its own session keys.
     */
    public String getScreenName() {
        return this.getClass().getName();
    }

    public final void loadSettings() {
        // This cached location is the baseline that onLocationChanged compares against.
        userLocation = LocationCache.getInstance().getFreshLocation();

        this.getClass().getName();
        new Tracer();

        // The subject key has no categoryId in it, which lets it be read before categoryId is
        // known.
        categoryId = activityDelegate.getInt(getSubjectKey(), 0);
        subjectSettings = GuideSubject.getSubjectSettings(DatabaseHelper.getInstance(getContext()), categoryId);
    }

    /**
     * Sets the fields the loader reads before restarting it, then persists sort mode and reverse
     * flag; dates are written only when both are non-null, so earlier stored dates stay in place
     * otherwise.
     */
    private void saveFilters(String sm, Date sd, Date ed, boolean reverse)
    {
        this.sortMode = sm;
        this.reverseOrder = reverse;
        this.startDate = sd;
        this.endDate = ed;

        restartLoader();
        activityDelegate.putString(getFilterKey(), sortMode);
        activityDelegate.putBoolean(getOptionsKey(), this.reverseOrder);

        if (this.startDate != null && this.endDate != null) {
            activityDelegate.putLong(getStartDateKey(), this.startDate.getTime());
            activityDelegate.putLong(getEndDateKey(), this.endDate.getTime());
        }
    }

    @Override
    public final void onFiltersChanged(String sm, Date sd, Date ed, boolean reverse)
    {
        // Blank sort modes are ignored; otherwise this does the same as saveFilters.
        if (StringUtils.isBlank(sm)) {
            return;
        }

        this.sortMode = sm;
        this.reverseOrder = reverse;
        this.startDate = sd;
        this.endDate = ed;

        restartLoader();

        activityDelegate.putString(getFilterKey(), sortMode);
        activityDelegate.putBoolean(getOptionsKey(), reverse);

        if (this.startDate != null && this.endDate != null) {
            activityDelegate.putLong(getStartDateKey(), this.startDate.getTime());
            activityDelegate.putLong(getEndDateKey(), this.endDate.getTime());
        }
    }

    private void restartLoader() {
        // restartLoader discards any running load for id 0 and starts a new one with the current
        // fields.
        getLoaderManager().restartLoader(0, null, this);
    }

    private String getOptionsKey()
    {
        String screenName = getScreenName();
        AppSession.init(getContext());
        // guideId is read after AppSession.init; example: screen X, category 5, guide 3 gives
        // "optComp_new2_X_5_3".
        return "optComp_new2_" + screenName + "_" + categoryId +
                "_" + AppSession.guideId;
    }

    @Override
	public final Date getStartDate()
    {
        return startDate;
    }

    @Override
	public final Date getEndDate()
    {
        return endDate;
    }

    @Override
	public final String getSortMode()
    {
        return sortMode;
    }

    //----------------------------------------------------------------------------------------------
	// Location Event Handlers
	//----------------------------------------------------------------------------------------------
    
    @Override
    public final void onLocationChanged(final int locType,
										final Location loc)
    {
    	// Check significance of change first.
    	if (!LocationAccess.isSignificantChange(userLocation, loc, this))
    	{
    		return;
    	}
    	
    	userLocation = loc;
    	
	    if (recyclerView != null) {
	        // Keeps the current position so a reload puts the grid back where it was.
	        pendingScrollPosition = recyclerView.getFirstVisiblePosition();
	    }
	    
	    if ("distance".equalsIgnoreCase(sortMode))
	    {
	    	// Refresh list sorted by distance to new location.
		    restartLoader();
	    }
	    else if (listAdapter != null)
	    {
	    	// Just refresh the current list.
	    	listAdapter.notifyDataSetChanged();
	    }
    }

    // ---------------------------------------------------------------------------------------------
    // Fragment Lifecycle
    // ---------------------------------------------------------------------------------------------
    @Override
    public void onDestroy()
    {
    	super.onDestroy();

        // Remove loader.
        getLoaderManager().destroyLoader(0);

        // Clean up the rest of the objects.
        listAdapter = null;

        // release is called before the reference is dropped.
        if (recyclerView != null) {
            recyclerView.release();
            recyclerView = null;
        }

        userLocation = null;
        sortMode = null;
        calendar = null;
        startDate = null;
        endDate = null;

        if (this.checkedItems != null) {
            this.checkedItems.clear();
            this.checkedItems = null;
        }

        this.subjectSettings = null;
        this.searchQuery = null;
    }

    // ---------------------------------------------------------------------------------------------
    // Scroll event handlers.
    // ---------------------------------------------------------------------------------------------
    @Override
    public void onScrollStateChanged(final AbsListView view,
                                     final int scrollState)
    {
        isScrolling = (scrollState != SCROLL_STATE_IDLE);
        this.scrollState = scrollState;
        boolean needInvalidate = true;
        // Update headers drawn.
        if (scrollState != SCROLL_STATE_IDLE) {
            // While scrolling, the grid is redrawn only when the visible range reaches past its
            // child views; example: first 10 and 5 visible against 12 children gives 15 > 12, so
            // it is invalidated. Going idle always invalidates.
            if (this.recyclerView == null
                    || (this.firstVisibleItem + this.visibleItemCount) <= this.recyclerView.getChildCount()) {
                needInvalidate = false;
            }
        }
        if (needInvalidate && this.recyclerView != null) {
            this.recyclerView.invalidate();
        }
    }

    @Override
    public void onScroll(final AbsListView view,
                         final int firstVisibleItem,
                         final int visibleItemCount,
                         final int totalItemCount)
    {
        // Stored for onScrollStateChanged.
        this.firstVisibleItem = firstVisibleItem;
        this.visibleItemCount = visibleItemCount;
    }

    @Override
    public final Loader<Cursor> onCreateLoader(final int id, final Bundle args)
    {
        // Create abstract cursor loader for results.
        return new AbstractCursorLoader(getActivity())
        {
            @Override
            protected void onStartLoading()
            {
                // forceLoad runs before super.onStartLoading, so every start queries again.
                forceLoad();
                super.onStartLoading();
            }

            @Override
            public Object loadInBackground()
            {
                // Execute query.
                PoiDataSource query = createDataQuery();
                // All filter fields are read from the fragment at load time, so the restart after
                // a change picks up the new values.
                return CursorUtils.prepare(query.query(categoryId,
                        subjectSettings,
                        -1, sortMode, startDate, endDate, "", 1, -1,
                        searchQuery, false, false, null, null,
                        DatabaseHelper.getInstance(ListBrowserFragment.this.getContext())));
            }
        };
    }

    @Override
    public final void onLoadFinished(final Loader loader, final Object data)
    {
        // Validate.
        if (isActivityGone())
        {
            return;
        }

        // Update list adapter.
        listAdapter.swapCursor((Cursor) data);

        // A null cursor has already cleared the adapter above; there is nothing to scroll to.
        if (data == null) {
            return;
        }

        if (isActivityGone() || this.recyclerView == null) {
            return;
        }

        // With no pending position (-1) the grid goes to 0; example: a stored 7 is applied once,
        // then reset so the next load starts at the top.
        this.recyclerView.setSelection(Math.max(pendingScrollPosition, 0));
        pendingScrollPosition = -1;

        if (firstLoad)
        {
            firstLoad = false;
        }
    }

    @Override
    public final void onLoaderReset(Loader loader)
    {
        if (isActivityGone())
        {
            return;
        }

        // Clear the adapter's cursor.
        listAdapter.swapCursor(null);
    }

    //----------------------------------------------------------------------------------------------
	// Filter handlers.
    //----------------------------------------------------------------------------------------------

	@Override
    public final void refresh()
    {
    	restartLoader();
    }

    //----------------------------------------------------------------------------------------------
    // Search
    //----------------------------------------------------------------------------------------------

    @Override
    public final void markItem(int position) {
        CategoryQuery.toggleCategory(position,
                DatabaseHelper.getInstance(getContext()));
    }

    @Override
    public final void onSearchChanged(final String municipality)
    {
        // Stored before reloading so the search string can be restored by onProgress.
        activityDelegate.putString(getMunicipalityKey(), municipality);
        searchQuery =  municipality;
        restartLoader();
    }

    @Override
	public final String getSearchQuery()
    {
        return searchQuery;
    }

    //----------------------------------------------------------------------------------------------
    // State save methods.
    //----------------------------------------------------------------------------------------------
    protected final void saveSelection(final int poiId, final int pos)
	{
		// The subject is always saved first; POI id and position are skipped for the
		// ACCOMODATION_GENIUS add source, but onSelectionChanged still runs.
		saveState(true);
		if (AppState.getInstance().addSource != AddSource.ACCOMODATION_GENIUS)
		{
			activityDelegate.putInt(getPoiKey(), poiId);
			activityDelegate.putInt(getPositionPoiKey(), pos);
		}
		onSelectionChanged(poiId, pos);
	}
	
	protected final void saveState(boolean saveFilters) {
		if (saveFilters) {
			this.activityDelegate.putInt(getSubjectKey(), categoryId);
		} else {
			// With false, the search flag, message, subject and search string are removed,
			// resetting this screen's session state.
			this.activityDelegate.removeKeys(getSearchOpenKey(), getMessageKey(), getSubjectKey(), getMunicipalityKey());
		}
	}

	/**
	 * Subclass hooks: createAdapter is called from onPrepare when no adapter exists,
	 * createDataQuery on each background load.
	 */
	abstract void onSelectionChanged(final int poiId, final int pos);
	public abstract PoiDataSource createDataQuery();
	abstract StickyListAdapter createAdapter();
	
	//----------------------------------------------------------------------------------------------
	// State keys
	//----------------------------------------------------------------------------------------------
    public String getSubjectKey() {
        String screenName = this.getScreenName();
        AppSession.init(getContext());
        // Example: screen X and guide 3 give "KY_CURRENT_SUBJECT_X_3".
        return "KY_CURRENT_SUBJECT_" +
                screenName + "_" + AppSession.guideId;
    }

    public String getSearchOpenKey() {
        String screenName = getScreenName();
        AppSession.init(getContext());
        return "is_search_open_" + screenName +
                "_" + AppSession.guideId;
    }

    public String getMessageKey() {
        String screenName = getScreenName();
        AppSession.init(getContext());
        return "mess_" + screenName + "_" + AppSession.guideId;
    }

    public String getStartDateKey() {
        String screenName = getScreenName();
        AppSession.init(getContext());
        // Start and end keys differ only in their prefix; both are per category, so switching
        // category reads other dates.
        return "optComp_new_startdate_" + screenName + "_" + this.categoryId +
                "_" + AppSession.guideId;
    }

    public String getEndDateKey() {
        String screenName = getScreenName();
        AppSession.init(getContext());
        return "optComp_new_enddate_" + screenName + "_" + this.categoryId +
                "_" + AppSession.guideId;
    }

    public String getFilterKey() {
        String screenName = getScreenName();
        AppSession.init(getContext());
        // Read through ViewUtils.resolveSortMode in compute and written by saveFilters and
        // onFiltersChanged.
        return "optComp_new_" + screenName + "_" + this.categoryId +
                "_" + AppSession.guideId;
    }

    public String getSelectionKey() {
        String screenName = getScreenName();
        AppSession.init(getContext());
        // Not per category: the saved scroll position is shared by every category on this screen.
        return "current_selection_" + screenName + "_" +
                AppSession.guideId;
    }

    public String getPoiKey() {
        String screenName = getScreenName();
        AppSession.init(getContext());
        return "id_poi_key_of_br_" + screenName + "_" +
                AppSession.guideId;
    }

    public String getPositionPoiKey() {
        String screenName = getScreenName();
        AppSession.init(getContext());
        return "CURRENT_POSITION_POI_" + screenName + "_" +
                AppSession.guideId;
    }

    @Override
    public String getMunicipalityKey() {
        String screenName = getScreenName();
        AppSession.init(getContext());
        // Per category, so each category keeps its own search string.
        return "current_municipality_key_" + screenName + "_" + this.categoryId +
                "_" + AppSession.guideId;
    }
}
