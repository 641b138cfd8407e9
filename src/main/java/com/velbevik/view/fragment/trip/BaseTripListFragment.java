/*
 * An abstract fragment that shows one page of a trip's visits in a sticky-header grid list and
 * turns the user's choices there into dialogs, screens and database updates. Taps on the floating
 * menu and the empty-list buttons go through handleAction. Dialog answers arrive through the
 * listener methods. Add-place menu choices go through onMenuAction. Subclasses supply the cursors,
 * the adapter, the footer rule and single-item refreshes. reloadTrip ties these together: it loads
 * cursors in a background task, installs the adapter and decorations on the UI thread, then starts
 * LoadCurrentTripTask to rebuild the floating menu. The enclosing TripController, either the
 * parent fragment or the activity, owns the current Trip and is asked to reload after changes that
 * reach beyond this page.
 */
package com.velbevik.view.fragment.trip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.view.fragment.map.GpsPositionPickerFragment;
import com.velbevik.Navigator;
import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.Database;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.database.PoiQueries;
import com.velbevik.dao.model.OfflineState;
import com.velbevik.guide.DestinationQueries;
import com.velbevik.guide.GuideQueries;
import com.velbevik.guide.Poi;
import com.velbevik.guide.Trip;
import com.velbevik.guide.TripValidator;
import com.velbevik.guide.TripVisit;
import com.velbevik.itinerary.model.CurrentTrip;
import com.velbevik.model.AddSource;
import com.velbevik.offline.AccomodationNavigator;
import com.velbevik.offline.ArgumentKeys;
import com.velbevik.offline.OfflineManager;
import com.velbevik.state.AppState;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ToastUtils;
import com.velbevik.tools.Tracer;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.KeyProvider;
import com.velbevik.view.adapter.decorator.SpacingDecoration;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.browse.GuideBrowserNearAccomodationListActivity;
import com.velbevik.view.component.FabMenu;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.base.AddPoiDialog;
import com.velbevik.view.fragment.base.ConfirmListener;
import com.velbevik.view.fragment.base.ItemDialogs;
import com.velbevik.view.fragment.base.LoginFragmentListener;
import com.velbevik.view.fragment.detail.PoiDialogFragment;
import com.velbevik.view.fragment.poi.PoiParentCallback;
import com.velbevik.view.fragment.trip.adapter.TripSectionAdapter;
import com.velbevik.view.fragment.travel.PeriodDialog;
import com.velbevik.view.trip.TripActivity;
import com.velbevik.view.trip.TripActivitySwitchActivity;
import com.velbevik.view.trip.TripSettingActivity;
import com.velbevik.view.trip.dialog.ActivityDialogs;
import com.velbevik.view.trip.dialog.CityAreaListDialog;
import com.velbevik.view.trip.dialog.TripAddDialog;
import com.velbevik.view.trip.dialog.TripDeleteDialog;
import com.runawaytrips.guides.alicante.R;

public abstract class BaseTripListFragment extends BaseMtripFragment implements View.OnClickListener, LoginFragmentListener.Listener, ItemDialogs.Listener, AddPoiDialog.Callback, ConfirmListener, PoiParentCallback, PeriodDialog.OnTravelSelectedListener, KeyProvider, ActivityDialogs.Listener, GpsPositionPickerFragment.PositionListener {
    /**
     * Page number read from the "num" argument in onCreate, with 1 as the default; reloadTrip
     * passes page + 1 to loadCursors.
     */
    protected int page;
    protected StickyListHeadersRecyclerGridView recyclerView;
    protected boolean selectionEnabled = false;
    /**
     * Read from the "isEditMode" argument; while true, LoadCurrentTripTask leaves the floating
     * menu hidden instead of rebuilding it.
     */
    protected boolean isEditMode = false;
    protected View footerView;
    /**
     * Selected guide data, set by LoadCurrentTripTask or loaded by handleAction when still
     * missing; its info holds entries separated by "_#_", each made of fields separated by
     * "---###---".
     */
    CurrentTrip currentTrip;
    protected View emptyView;
    FabMenu fabMenu;
    /**
     * addToTrip looks up this id's type and passes both the id and the test selectedPoiId > 0 to
     * the picker.
     */
    int selectedPoiId = -1;
    /**
     * Kept so that reloadTrip can remove the previous spacing decoration before adding a new one;
     * without this, the decorations would pile up with every reload.
     */
    private SpacingDecoration spacingDecoration;

    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        if (v.getId() == R.id.addPlaceOneByOneLL) {
            handleAction(R.id.setPeriodITV);
        } else if (v.getId() == R.id.tripGeniusLL) {
            handleAction(R.id.genius);
        } else
            handleAction(v.getId());
    }

    /**
     * Edit entries are handled at once. Every other action first makes sure currentTrip is loaded
     * and its guide is the session's selection, in the background, and only then dispatches on the
     * UI thread. Example: tapping fabAddLL on an active trip opens the period picker tagged
     * setPeriodITV, whose answer comes back through onTravelSelected.
     */
    private void handleAction(final int action) {

        if (action == R.id.fabEditTitleTV || action == R.id.fabEditLL) {
            hideFabMenu();
            return;
        }
        TaskRunner.execute(new BackgroundTask() {
            @Override
            public Object compute() throws Exception {
                // Goes to the database only when nothing usable is cached yet.
                if (currentTrip == null || currentTrip.info == null) {
                    DatabaseHelper db = DatabaseHelper.getInstance(getContext());

                    currentTrip = DestinationQueries.loadSelectedGuide(db);
                }

                if (currentTrip != null && currentTrip.info != null) {
                    // only the first guide entry is used; its first field is the sku
                    String string = currentTrip != null ? currentTrip.info.split("_#_")[0] : null;
                    // Only an entry with exactly five fields is used; any other count leaves the
                    // session, the guide selection and the settings as they were.
                    String uuids[] = string.split("---###---");
                    if (uuids.length == 5) {
                        String sku = uuids[0];
                        Context context = getContext();
                        // Makes the entry's sku the session key, marks that guide as selected in
                        // the database and refreshes the cached settings, all off the UI thread.
                        AppSession.setSessionKey(sku, context);
                        GuideQueries.updateSelection(sku, DatabaseHelper.getInstance(getContext()));
                        AppSettings.getInstance(context).refresh(context);

                    }
                }
                return null;
            }

            @Override
            public void onResult(Object result) {
                if (isActivityGone())
                    return;
                try {
                    // An action id not listed here does nothing.
                    switch (action) {
                        case R.id.setPeriodITV:
                        case R.id.fabAddTitleTV:
                        case R.id.fabAddLL:
                            // An active trip must first get a travel period. The picker is given
                            // this action id so that onTravelSelected knows whether to open the
                            // add dialog or genius afterwards.
                            if (currentTrip != null && currentTrip.active) {

                                PeriodDialog.showTravelPicker((currentTrip != null ? currentTrip.info : null), -1, -1, R.id.setPeriodITV, currentTrip.type, getChildFragmentManager());
                            } else
                                TripAddDialog.show(getChildFragmentManager());
                            break;
                        case R.id.genius:
                        case R.id.fabGeniusTitleTV:
                        case R.id.fabGeniusLL:
                            if (currentTrip != null && currentTrip.active) {

                                PeriodDialog.showTravelPicker((currentTrip != null ? currentTrip.info : null), -1, -1, R.id.genius, currentTrip.type, getChildFragmentManager());
                            } else
                                Navigator.openGenius(BaseTripListFragment.this);
                            break;
                        case R.id.fabSettingTitleTV:
                        case R.id.fabSettingLL:
                            Navigator.openActivity(TripSettingActivity.class, true, getActivity());
                            break;
                        case R.id.fabSmartOrderLL:
                        case R.id.fabSmartOrderTitleTV:
                            Navigator.openActivity(TripActivitySwitchActivity.class, true, getActivity());
                            break;
                        case R.id.fabDeleteTitleTV:
                        case R.id.fabDeleteLL:
                            TripDeleteDialog.showResetConfirm(getChildFragmentManager(), getContext());
                            break;
                    }

                } catch (Exception e) {
                    // A failure while opening a dialog or screen is logged and swallowed, so the
                    // tap simply has no effect.
                    ErrorLogger.log(e, false);
                }
            }
        });
    }

    /**
     * Hides the floating menu and switches the controller into edit mode; it needs a
     * TripController host, because the result of getTripFragment is used without a null check.
     */
    private void hideFabMenu() {
        if (fabMenu != null)
            fabMenu.setVisibility(View.GONE);
        getTripFragment().setEditMode(true);
    }

    /**
     * Looks at the parent fragment first, then the activity, and returns null when neither
     * implements TripController. removeVisit, onDialogConfirm and onPoiSaved check for null; the
     * other callers use the result directly.
     */
    public final TripController getTripFragment() {
        if (getParentFragment() instanceof TripController)
            return (TripController) getParentFragment();
        if (getActivity() instanceof TripController)
            return (TripController) getActivity();
        return null;
    }

    @Override
    public final void onItemChanged(int type, int poi, int value) {
        refreshItem(type, poi, value);
    }

    @Override
    public final void showDetail(int poiId) {
        PoiDialogFragment.showPoiDialogByMode(61000, poiId, -1, false, 0, getChildFragmentManager());
    }

    /**
     * Looks up the type of selectedPoiId, not of poiId, in the background, then opens the POI
     * picker with both ids; a null type cancels the picker.
     */
    @Override
    public final void addToTrip(final int poiId) {
        ((BaseMtripActivity) getActivity()).getApplicationContext();
        TaskRunner.execute(new BackgroundTask<Integer>() {
            @Override
            public Integer compute() throws Exception {
                return Poi.getType(selectedPoiId, DatabaseHelper.getInstance(getContext()));
            }

            @Override
            public void onResult(Integer result) {
                if (isActivityGone() || result == null)
                    return;
                Navigator.openPoiPicker(poiId, selectedPoiId, result, getActivity(), selectionEnabled, selectedPoiId > 0, 465, getChildFragmentManager());
            }
        });
    }

    @Override
    public final void onTravelSelected(final int action, final String sku, boolean isAccomodation, final int downloadType, int poiId, int type, int poi, String title) {
        AppSession.setSessionKey(sku, getContext());
        TaskRunner.execute(new BackgroundTask<OfflineState>() {
            @Override
            public OfflineState compute() throws Exception {
                // update the guide selection first
                GuideQueries.updateSelection(sku, DatabaseHelper.getInstance(getContext()));
                AppSettings.getInstance(getContext()).refresh(getContext());

                boolean isSearchable = false;
                OfflineState state = OfflineManager.computeDownloadStatus(sku, false, downloadType, false, isSearchable, getContext());
                return state;
            }

            @Override
            public void onResult(OfflineState state) {
                if (isActivityGone() || state == null)
                    return;
                // A guide that is neither available nor complete is downloaded only when there is
                // a connection, and the requested action is dropped in either case.
                if (!state.isAvailable() && !state.isComplete()) {
                    if (checkConnectivity(R.string.You_are_not_connected_to_the_Internet)) {
                        OfflineManager.startDownloadService(state.guideId, false, downloadType, false, (BaseMtripActivity) getActivity());
                    }
                    return;
                }

                // A guide that is available but only partly downloaded keeps downloading while the
                // requested action goes ahead.
                if (!state.isComplete()) {
                    OfflineManager.startDownloadService(state.guideId, false, downloadType, false, (BaseMtripActivity) getActivity());
                }
                // genius opens genius, Smart_Order opens the activity switch screen, and any other
                // action, including setPeriodITV, opens the add dialog.
                if (action == R.id.genius)
                    Navigator.openGenius(BaseTripListFragment.this);
                else if (action == R.string.Smart_Order) {
                    Navigator.openActivity(TripActivitySwitchActivity.class, true, getActivity());
                } else
                    TripAddDialog.show(getChildFragmentManager());
            }
        });
    }

    @Override
    public final void notifyParentClosed() {
        // Passing true also makes the controller reload its trip data before this page is
        // reloaded.
        reloadTrip(true);
    }

    @Override
    public void onMenuAction(int placeId, final int action) {
        if (placeId == 1042) {
            TaskRunner.execute(new BackgroundTask<Void>() {
                @Override
                public Void compute() throws Exception {
                    // Runs off the UI thread and needs a controller whose current trip is not
                    // null.
                    Trip trip = getTripFragment().getCurrentTrip();
                    Trip.updatePeriod(action, trip.pk, trip.shareId, DatabaseHelper.getInstance(getContext()));
                    return null;
                }

                @Override
                public void onResult(Void result) {
                    if (isActivityGone())
                        return;
                    CityAreaListDialog.show(getChildFragmentManager());
                }
            });
            return;
        }
        if (placeId == 1041) {
            if (action != 904320) {
                switch (action) {
                    case 12111111:
                        Navigator.openPoiList(-1, (Context) getActivity());
                        return;
                    case 12111112:
                        break;
                    case 12111113:
                        AccomodationNavigator.openAccomodation(900001, getActivity(), true, AddSource.ADD_TO_MY_TRIP_FROM_FAVORITE);
                        return;
                    default:
                        // Action 900001 gets the favourite source, the same as the 12111113 case.
                        AccomodationNavigator.openAccomodation(action, getActivity(), true, action == 900001 ? AddSource.ADD_TO_MY_TRIP_FROM_FAVORITE : AddSource.ADD_TO_MY_TRIP);
                        return;
                }
            }
            Context context = getActivity();
            // Before the browser opens, the add source is set and the browser's stored subject for
            // the current guide is reset to -1, under a key such as "KY_CURRENT_SUBJECT_" + class
            // name + "_" + guideId; AppSession.init runs first so that guideId is current.
            AppState.getInstance().addSource = AddSource.ADD_TO_MY_TRIP;
            AppPreferences preferences = AppPreferences.getInstance(context.getApplicationContext());
            String name = GuideBrowserNearAccomodationListActivity.class.getName();
            AppSession.init(context.getApplicationContext());
            preferences.putInt("KY_CURRENT_SUBJECT_" + name + "_" + AppSession.guideId, -1);
            Navigator.openActivity(

                    GuideBrowserNearAccomodationListActivity.class, context);

        } else if (placeId == 1043240) {
            switch (action) {
                case 12111112:
                    // ItemDialogs.show(900000) once the private places have a category to list
                    TaskRunner.execute(new AddPrivatePlaceToTripTask(this));
                    break;
                case 12111113:
                    AccomodationNavigator.openAccomodation(900001, getActivity(), true, AddSource.ADD_TO_MY_TRIP_FROM_FAVORITE);
                    break;
                case 900000:
                    // the user's own places: created first when there is none
                    TaskRunner.execute(new OpenPrivatePlacesTask(this));
                    break;
                default:
                    AccomodationNavigator.openAccomodation(action, getActivity(), true, AddSource.ACCOMODATION);
                    break;
            }
        }
    }

    @Override
    public final String getCategoryKey() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.trip_list_fragment, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fabMenu = new FabMenu(view.findViewById(R.id.shadowView), view, getContext());
        fabMenu.autoHide = true;
        fabMenu.actionListener = new FabMenuListener(this);
        footerView = view.findViewById(R.id.footerAccommodation);
        footerView.setVisibility(View.GONE);
        emptyView = view.findViewById(R.id.emptyTripLL);
        emptyView.setVisibility(View.GONE);
        // An empty day offers its two ways to fill it (onClick).
        emptyView.findViewById(R.id.addPlaceOneByOneLL).setOnClickListener(this);
        emptyView.findViewById(R.id.tripGeniusLL).setOnClickListener(this);

        recyclerView = (StickyListHeadersRecyclerGridView) view.findViewById(R.id.recyclerViewList);
        recyclerView.setEmptyView(emptyView);
        UtilsRecyclerView.setup(recyclerView, true, 2, getContext());
        // Example: in a list of 10 items, position 9 gets a 70 dp gap for the floating button and
        // positions 0 to 8 get dip_margin_left_nav; a view without an adapter position (-1) gets
        // the normal gap.
        final int bottomPadding = (int) CursorUtils.dpToPx(70, getResources().getDisplayMetrics());
        final int normalBottom = (int) getResources().getDimension(R.dimen.dip_margin_left_nav);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect itemPosition, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(itemPosition, view, parent, state);
                int count = state.getItemCount();
                int childPosition = parent.getChildAdapterPosition(view);
                // the last item keeps room for the floating button
                if (count > 0 && childPosition == count - 1) {
                    itemPosition.bottom = bottomPadding;
                } else
                    itemPosition.bottom = normalBottom;
            }
        }, -1);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                getTripFragment();
            }
        });

        updateFabLayout();
        String name = TripActivity.class.getName();
        AppSession.init(getContext());
        // Drops the stored "id_poi_key_of_br_" entry for TripActivity and the current guide before
        // the first load.
        activityDelegate.remove("id_poi_key_of_br_" + name + "_" + AppSession.guideId);
        reloadTrip(false);
    }

    /**
     * Anchors the floating button to the bottom-right corner of the list with the default margin;
     * this layout is used when no footer is shown.
     */
    private void updateFabLayout() {
        ConstraintLayout co = (ConstraintLayout) getView();
        ConstraintSet set = new ConstraintSet();
        set.clone(co);
        set.connect(R.id.mainFABLL, ConstraintSet.BOTTOM, R.id.recyclerViewList, ConstraintSet.BOTTOM, (int) getResources().getDimension(R.dimen.md_default_margin));
        set.connect(R.id.mainFABLL, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, (int) getResources().getDimension(R.dimen.md_default_margin));
        set.applyTo(co);
    }

    /**
     * Loads the subclass's cursors in the background, after first asking the controller to reload
     * its trip data when notifytripActivity is true. loadCursors must return at least three
     * cursors: index 0 feeds the adapter, index 1 is the period cursor for the footer, and index 2
     * is closed. When the screen is gone, all of them are closed instead.
     */
    private void reloadTrip(final boolean notifytripActivity) {
        TaskRunner.execute(new BackgroundTask<Cursor[]>() {
            @Override
            public Cursor[] compute() throws Exception {
                getClass().getName();
                new Tracer();
                if (notifytripActivity)
                    getTripFragment().reloadTripData();
                Cursor[] cursors = loadCursors(page + 1);
                return cursors;
            }

            @Override
            public void onResult(Cursor[] results) {
                if (isActivityGone() || recyclerView == null) {
                    if (results != null)
                        for (Cursor c : results)
                            CursorUtils.close(c);
                    return;
                }

                TripSectionAdapter adapter;
                // The list cursor is handed to the adapter and is not closed here.
                recyclerView.setAdapter(adapter = createAdapter(results[0]));
                // The new spacing decoration replaces the previous one and is inserted at index 0,
                // so exactly one applies after each reload.
                SpacingDecoration itemDecoration = new SpacingDecoration(adapter, getResources().getDimension(R.dimen.edge_lenght), 783);
                if (spacingDecoration != null)
                    recyclerView.removeItemDecoration(spacingDecoration);
                spacingDecoration = itemDecoration;
                recyclerView.addItemDecoration(itemDecoration, 0);
                String key = getCurrentPositionKey();
                // A saved scroll position is restored once: a positive value under
                // getCurrentPositionKey is applied and then removed, so later reloads do not jump
                // back; 0 or no value leaves the list where it is.
                if (activityDelegate.getInt(key, 0) > 0) {
                    recyclerView.setSelection(activityDelegate.getInt(key, 0));
                    activityDelegate.remove(key);
                }
                Cursor visitsPeriodCursor = results[1];
                // moveToFirst comes before shouldShowFooter, so the subclass reads the first
                // period row; an empty or null cursor always hides the footer.
                if (visitsPeriodCursor != null && visitsPeriodCursor.moveToFirst() && shouldShowFooter(footerView, visitsPeriodCursor)) {
                    footerView.setVisibility(View.VISIBLE);

                    // place the floating button above the footer
                    ConstraintLayout co = (ConstraintLayout) getView();
                    ConstraintSet set = new ConstraintSet();
                    set.clone(co);
                    // With the footer shown, both the top and the bottom of the button are tied to
                    // the list's bottom edge, so the button sits across that edge.
                    set.connect(R.id.mainFABLL, ConstraintSet.BOTTOM, R.id.recyclerViewList, ConstraintSet.BOTTOM, 0);
                    set.connect(R.id.mainFABLL, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, (int) getResources().getDimension(R.dimen.md_default_margin));
                    set.connect(R.id.mainFABLL, ConstraintSet.TOP, R.id.recyclerViewList, ConstraintSet.BOTTOM, 0);
                    set.applyTo(co);

                } else {
                    footerView.setVisibility(View.GONE);
                    updateFabLayout();
                }

                CursorUtils.close(visitsPeriodCursor);
                Cursor currentTripCursor = results[2];
                // The floating menu is rebuilt only after the list is in place, by a separate task
                // that reads the selected guide again.
                TaskRunner.execute(new LoadCurrentTripTask(BaseTripListFragment.this));
                CursorUtils.close(currentTripCursor);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (recyclerView != null) {
            recyclerView.release();
            recyclerView = null;
        }
        if (fabMenu != null) {
            fabMenu.release();
            fabMenu = null;
        }
        emptyView = null;
        footerView = null;
        currentTrip = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 30 || requestCode == 3030) {
            getTripFragment().reload();
        } else if (resultCode == Activity.RESULT_OK && requestCode == 645) {
            PoiQueries.openRoute(data, AppPreferences.getEndPoiId(getContext()), (BaseMtripActivity) getActivity());
        }
    }

    /** A start set on the map for directions: the start-point dialog's answer (645). */
    @Override
    public void onPositionPicked(double latitude, double longitude) {
        // Reuses the 645 branch, so a start picked on the map follows the same route code as an
        // activity result.
        onActivityResult(645, Activity.RESULT_OK, new Intent().putExtra("start_lat", latitude).putExtra("start_lon", longitude));
    }

    @Override
    public final void onDialogConfirm(int actionId, String content, Object data) {

        if (actionId == R.string.Are_you_the_provider_owner_of_this_point_of_interest__) {
            Navigator.openAddToTrip(900000, getChildFragmentManager(), (BaseMtripActivity) getActivity());
        } else if (actionId == R.string.Do_you_want_to_delete_this_visit_from_your_trip__ && !StringUtils.isEmpty(content)) {
            int id = Integer.valueOf(content);
            if (id > 0) {
                if (!isActivityGone()) {
                    TripController tripFragment = getTripFragment();
                    if (tripFragment != null) {
                        Trip trip = tripFragment.getCurrentTrip();
                        if (trip != null)
                            removeVisit(id, trip.currentPeriod, true);
                    }
                }
            } else {
                reloadTrip(true);
            }
        } else {
            super.onDialogConfirm(actionId, content, data);
        }
    }

    /**
     * Does nothing when the screen is gone, there is no controller or there is no current trip. In
     * the background, an accommodation period deletes every accommodation visit of the current day
     * and ignores id; otherwise only visit id is removed. A failure is logged and gives false,
     * which means no toast, but the page still reloads.
     */
    public final void removeVisit(final int id, final int period, final boolean notify) {
        if (isActivityGone())
            return;

        final TripController frag = getTripFragment();
        if (frag == null)
            return;

        final Trip trip = frag.getCurrentTrip();
        if (trip == null)
            return;

        TaskRunner.execute(new BackgroundTask<Boolean>() {
            @Override
            public Boolean compute() throws Exception {
                return removeVisitInBackground();
            }

            private Boolean removeVisitInBackground() {
                try {
                    DatabaseHelper db = DatabaseHelper.getInstance(getContext());
                    if (TripValidator.isAccommodationPeriod(period, db)) {
                        // The day comes from the trip captured on the UI thread, while the trip
                        // key is read again from the controller here.
                        return TripVisit.deleteAccommodationVisits(trip.currentDay, getTripFragment().getCurrentTrip().pk, db);
                    } else
                        return TripVisit.removeVisit(id, trip.currentDay, period, true, true, getTripFragment().getCurrentTrip().pk, true, true, db);
                } catch (Exception e) {
                    ErrorLogger.log(e, false);
                    return false;
                }
            }

            @Override
            public void onResult(Boolean deleteResult) {
                if (isActivityGone())
                    return;
                if (notify && deleteResult) {
                    ToastUtils.show(R.string.Removed_from_your_itinerary, getActivity());
                }
                reloadTrip(false);

            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        page = ArgumentKeys.getInt("num", 1, args);
        // With no arguments, isEditMode stays false.
        isEditMode = args != null ? args.getBoolean("isEditMode", false) : false;
    }

    @Override
    public final KeyProvider getCallbackHost() {
        return this;
    }

    @Override
    public final void onSelectionDone(int action, int poiId, int period) {
        ViewUtils.showSelection(((BaseMtripActivity) getActivity()), action, poiId, period);
        getTripFragment().reload();
    }

    @Override
    public final void onDialogAlternative(int type, String placeId, Object data) {
        if (type == R.string.Are_you_the_provider_owner_of_this_point_of_interest__) {
            Navigator.openAddToTrip(900000, getChildFragmentManager(), (BaseMtripActivity) getActivity());
        } else if (type == 38) {
            if (!StringUtils.isEmpty(placeId)) {
                PoiDialogFragment.showPoiDialogByMode(61000, Integer.valueOf(placeId), -1, false, 0, getChildFragmentManager());
            }
        } else if (type == 1047) {
            TaskRunner.execute(new BackgroundTask<Void>() {
                @Override
                public Void compute() throws Exception {
                    TripSettingActivity.resetTrip(((BaseMtripActivity) getActivity()));
                    return null;
                }

                @Override
                public void onResult(Void results) {
                    super.onResult(results);
                    getTripFragment().reload();
                }
            });

        } else
            super.onDialogAlternative(type, placeId, data);
    }

    /**
     * Returns the adapter's starting-point id, or -1 while the list has no TripSectionAdapter.
     */
    protected final int getAdapterPosition() {
        if (recyclerView.getAdapter() instanceof TripSectionAdapter) {
            TripSectionAdapter adapter = (TripSectionAdapter) recyclerView.getAdapter();
            return adapter.getStartingPointId();
        }
        return -1;
    }

    /**
     * Maps a ZVISIT_ORDER_IN_VIEW value to the id of the closest earlier row whose _id is not
     * negative. 0 gives -1, and 1 gives the starting-point id. Example: if order 3 sits at row 4
     * and row 3 has _id -1 while row 2 has _id 12, the result is 12. A match at row 0, or no
     * match, gives -1; if every earlier row is negative, row 0's id is returned. The cursor
     * position is saved and restored around the scan.
     */
    protected final int getPoiIdAt(int poi) {
        int id = -1;
        if (recyclerView.getAdapter() instanceof TripSectionAdapter) {
            TripSectionAdapter adapter = (TripSectionAdapter) recyclerView.getAdapter();
            if (poi == 0)
                return -1;
            if (poi == 1)
                return adapter.getStartingPointId();
            Cursor visitCursor = adapter.cursor;
            adapter.savePosition();
            visitCursor.moveToPosition(-1);
            final int count = adapter.getItemCount();
            for (int i = 0; i < count; i++) {
                visitCursor.moveToPosition(i);
                int _type = Database.getInt(visitCursor, "ZVISIT_ORDER_IN_VIEW");
                if (_type == poi) {
                    // walk back to the closest preceding row with a valid id
                    while (i - 1 >= 0 && i < visitCursor.getCount()) {
                        visitCursor.moveToPosition(--i);
                        id = Database.getInt(visitCursor, "_id");
                        if (id >= 0)
                            break;
                    }
                    break;
                }
            }
            adapter.restorePosition();
        }
        return id;
    }

    /**
     * Must return at least three cursors for reloadTrip; section is page + 1.
     */
    protected abstract Cursor[] loadCursors(int section);

    protected abstract void refreshItem(int type, int poi, int value);

    protected abstract TripSectionAdapter createAdapter(Cursor cursor);

    /**
     * Gets the period cursor already moved to its first row; true shows the footer and moves the
     * floating button next to it.
     */
    protected abstract boolean shouldShowFooter(View footer, Cursor periodCursor);

    @Override
    public final String getTitle() {
        String name = TripActivity.class.getName();
        AppSession.init(getContext());
        return "KY_CURRENT_SUBJECT_" + name + "_" + AppSession.guideId;
    }

    @Override
    public final String getCurrentPositionKey() {
        String name = TripActivity.class.getName();
        AppSession.init(getContext());
        return "CURRENT_POSITION_POI_" + name + "_" + AppSession.guideId;
    }

    @Override
    public final String getMunicipalityKey() {
        return null;
    }

    @Override
    public final void onPlaceClick(int category, int poiId, boolean isEdit) {
        Navigator.showPlaceDialog(-1, category, poiId, R.string.Private_Place, isEdit, getChildFragmentManager());
    }

    @Override
    public final void onPoiSaved(int poiId, boolean reload) {
        if (reload) {
            TripController controller = getTripFragment();
            if (controller != null) {
                controller.reload();
                return;
            }
        }
        reloadTrip(true);
    }

    @Override
    public final void onPoiDeleted() {
        reloadTrip(true);
    }
}
