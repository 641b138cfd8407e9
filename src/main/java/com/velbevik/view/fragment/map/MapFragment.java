/*
 * Hosts the exploratory map screen by embedding a child map fragment, picked by connectivity,
 * under the tag "CURRENT_FRAGMENT_MAP". When the view is created, a background task loads guide
 * and accommodation data into a MapState, and its result shows, hides or wires the accommodation,
 * metro and display-option buttons. Search picks, refresh requests and back presses are sent to
 * that child map, either through the inherited map field or by looking the child up by tag. The
 * subject, message and position keys are built from the activity class name and
 * AppSession.guideId, so AppSession.init runs before each is read.
 */
package com.velbevik.view.fragment.map;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.Navigator;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.Poi;
import com.velbevik.guide.GuideQueries;
import com.velbevik.osm.bounds.RegionBounds;
import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ToastUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.deeplink.DeepLinkHandler;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.FocusAccommodationFragment;
import com.velbevik.view.fragment.map.googlemap.GoogleMapWithGpsFragment;
import com.velbevik.view.fragment.map.googlemap.MapPositionFragment;
import com.velbevik.view.fragment.search.SearchFragment;
import com.velbevik.view.map.MapViewActivity;
import com.runawaytrips.guides.alicante.R;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.search.SKSearchResult;

import java.util.ArrayList;

/**
 * Exploratory map fragment.
 */
public class MapFragment extends MapHostFragment<BaseMapFragment>
        implements DeepLinkHandler.Listener,
        BaseMtripFragment.BackNavigationHandler, SearchFragment.Listener {

    /**
     * Cursor for stepping through accommodations. It is seeded from computeNavigation when the
     * background result arrives, and each click on the accommodation button replaces it with the
     * pair returned by updateAccommodationNav.
     */
    int focusOffsetX = 0;
    int focusOffsetY = 0;

    /** A map over the screen, centred on the point with a marker titled title; back closes it. */
    public static void show(double latitude, double longitude, String title, FragmentManager fragmentManager) {
        Bundle args = new Bundle();
        args.putDouble("center_latitude_key", latitude);
        args.putDouble("center_longitude_key", longitude);
        args.putString("title_key", title);
        Fragment fragment = new MapPositionFragment();
        fragment.setArguments(args);
        String tag = MapPositionFragment.class.getName();
        fragmentManager.beginTransaction().add(android.R.id.content, fragment, tag).addToBackStack(tag).commitAllowingStateLoss();
    }

    @Override
    protected final int getLayoutId()
    {
        return R.layout.map_explorator_fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context context = getContext();
        // The warning is shown only when hasNetworkConnection() is true but CursorUtils.isOnline
        // reports no connection.
        if (hasNetworkConnection() && !CursorUtils.isOnline(context)) {
            ToastUtils.show(R.string.No_network_is_detected,
                    "}", 0, (ViewGroup) view,
                    getActivity());
        }
        // compute builds the MapState away from the UI thread, and onResult then applies it to the
        // views.
        TaskRunner.execute(new BackgroundTask()
        {
            @Override
            public final Object compute() throws Exception {
                Context context = getContext();
                MapState state = new MapState();
                // Nothing else sets hasMetro, so onResult always takes the branch that hides the
                // metro button.
                state.hasMetro = false;
                // AppSession.guideId is read right after this, so the session must be initialised
                // first.
                AppSession.init(context);
                state.hideDisplayOption = GuideQueries
                        .isNoGuideSelected(
                                AppSession.guideId);
                // Loads the accommodations that fall inside the region bounds stored in the
                // current database.
                state.accommodations =
                        Poi.getAccommodations(RegionBounds
                                .loadCurrent(DatabaseHelper.getInstance(getContext())),
                                DatabaseHelper.getInstance(getContext()));
                return state;
            }

            @Override
            public final void onResult(Object result) {
                final MapState mapState = (MapState) result;
                if (mapState == null) {
                    return;
                }
                // The fragment may have lost its activity or view while the task ran, and in that
                // case no view is touched.
                if (isActivityGone() || getView() == null) {
                    return;
                }
                final TextView button = getView()
                        .findViewById(R.id.focusOnAccommodationBtn);
                if (button != null) {
                    // The button is shown and wired only when StringUtils.isEmpty reports the
                    // accommodation list as non-empty. Otherwise it is hidden.
                    if (!StringUtils.isEmpty(mapState.accommodations)) {
                        focusOffsetX = 0;
                        button.setVisibility(View.VISIBLE);
                        // computeNavigation returns a two-element array, where index 0 becomes
                        // focusOffsetX and index 1 becomes focusOffsetY.
                        final int[] offsets = FocusAccommodationFragment.computeNavigation(mapState.accommodations, button);
                        focusOffsetX = offsets[0];
                        focusOffsetY = offsets[1];
                        // Clicks do nothing while the child map is null. Otherwise the cursor is
                        // advanced first, and then only the new X offset is passed to the map as
                        // the selected accommodation.
                        button.setOnClickListener(v -> {
                            if (map != null) {
                                int[] next = FocusAccommodationFragment.updateAccommodationNav(focusOffsetX,
                                        focusOffsetY, mapState.accommodations, button);
                                focusOffsetX = next[0];
                                focusOffsetY = next[1];
                                map.onAccommodationSelected(focusOffsetX, (ArrayList) mapState.accommodations);
                            }
                        });
                    } else {
                        button.setVisibility(View.GONE);
                    }
                }
                final View btnMetro = getView().findViewById(R.id.metroMapBtn);
                if (btnMetro != null) {
                    if (mapState.hasMetro)
                    {
                        btnMetro.setVisibility(View.VISIBLE);
                        btnMetro.setOnClickListener(new MetroMapClickListener(MapFragment.this));
                    } else {
                        btnMetro.setVisibility(View.GONE);
                    }
                }
                final View displayOptionMapBtn = getView().findViewById(R.id.displayOptionMapBtn);
                // This only hides the button when no guide is selected. It never makes the button
                // visible.
                if (displayOptionMapBtn != null && mapState.hideDisplayOption) {
                    displayOptionMapBtn.setVisibility(View.GONE);
                }
            }
        });
        getView().findViewById(R.id.subjectBtn);
    }

    @Override
    protected final void setupViews() {
        // With no guide selected, the search button is hidden and given no listener. With a guide
        // selected, it opens search in this fragment's child manager.
        setupDisplayOptionButton();
        AppSession.init(getContext());
        if (GuideQueries.isNoGuideSelected(AppSession.guideId)) {
            getView().findViewById(R.id.searchBtn).setVisibility(View.GONE);
            return;
        }
        getView().findViewById(R.id.searchBtn).setOnClickListener(
                v -> Navigator.openSearch(getChildFragmentManager()));
    }

    @Override
    public final String getTitle() {
        return "";
    }

    public final String getSubtitle() {
        return null;
    }

    @Override
    public final String getHint() {
        return "";
    }

    @Override
    public final String getExtraText() {
        return "";
    }

    public final String getAction() {
        return null;
    }

    @Override
    public final boolean canNavigateBack() {
        return false;
    }

    @Override
    protected final BaseMapFragment createMapFragment() {
        // An existing child under this tag is reused, so the map is not added a second time. A new
        // child is made only when none is found.
        final String fragmentTag = "CURRENT_FRAGMENT_MAP";

        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag);

        // With a network connection, a GoogleMapWithGpsFragment is created, unless the activity is
        // invalid, in which case null is returned and no transaction runs. Without a connection,
        // the trip package's offline MapFragment is used.
        if (fragment == null) {
            final boolean useGPlaySvc = AppSettings.useGooglePlayServices();
            if (hasNetworkConnection()) {
                if (!BaseMtripActivity.isActivityInvalid(getActivity())) {
                    fragment = new GoogleMapWithGpsFragment();
                } else {
                    return null;
                }
            } else {
                fragment = new com.velbevik.view.fragment.map.trip.MapFragment();
            }
        }

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // A newly created fragment is added to map_fragment_container, and one that is already
        // added is just shown.
        if (!fragment.isAdded()) {
            fragmentTransaction
                    .add(R.id.map_fragment_container,
                            fragment, fragmentTag);
        } else {
            fragmentTransaction.show(fragment);
        }
        fragmentTransaction.commit();
        // Running the pending transactions right away attaches the child before it is returned to
        // the caller.
        fragmentManager.executePendingTransactions();
        return (BaseMapFragment) fragment;
    }

    /**
     * Example: with guideId 7 the key is
     * "KY_CURRENT_SUBJECT_com.velbevik.view.map.MapViewActivity_7".
     */
    public final String getSubjectKey() {
        String name = MapViewActivity.class.getName();
        AppSession.init(getContext());
        return "KY_CURRENT_SUBJECT_" + name + "_"
                + AppSession.guideId;
    }

    /**
     * Example: with guideId 7 the key is "mess_com.velbevik.view.map.MapViewActivity_7".
     * getDisplayMessage reads the stored text under this key.
     */
    @Override
    public final String getMessageKey() {
        String name = MapViewActivity.class.getName();
        AppSession.init(getContext());
        return "mess_" + name + "_"
                + AppSession.guideId;
    }

    /**
     * Built the same way as the other two keys, but with the prefix "CURRENT_POSITION_POI_".
     */
    public final String getPositionKey() {
        String name = MapViewActivity.class.getName();
        AppSession.init(getContext());
        return "CURRENT_POSITION_POI_" + name + "_"
                + AppSession.guideId;
    }

    @Override
    public final Class getActivityClass() {
        return MapViewActivity.class;
    }

    @Override
    public final void onLocationSelected(int latitude, int longitude,
                                         int zoomLevel, final String category) {
        BaseMapFragment frag = map;
        if (frag == null) {
            return;
        }
        final boolean insideMap = frag.isInsideBoundaries(latitude);
        if (!insideMap) {
            ToastUtils.show(R.string.This_location_is_outside_the_map_boundaries,
                    "}", 0, (ViewGroup) getView(),
                    getContext());
        }
        Navigator.closeSearch(getChildFragmentManager(), getActivity());
    }

    @Override
    public final void onSearchResultSelected(SKSearchResult searchResult,
                                             String category) {
        // Unlike onLocationSelected, there is no null check here, so the child map must already be
        // set when a search result arrives.
        BaseMapFragment frag = map;
        frag.showSearchResult(searchResult);
        Navigator.closeSearch(getChildFragmentManager(), getActivity());
    }

    @Override
    public final String getDisplayMessage() {
        // Returns an empty string when nothing has been stored under the message key.
        return activityDelegate.getString(getMessageKey(), "");
    }

    @Override
    public final boolean isContentReady() {
        // Each call also asks Navigator to close the search. The content counts as ready only when
        // closeSearch returns false.
        return !Navigator.closeSearch(getChildFragmentManager(), getActivity());
    }

    @Override
    public final void refreshMap() {
        // The refresh is forwarded only when the tagged child implements DeepLinkHandler.Listener,
        // and otherwise it does nothing.
        final String fragmentTag = "CURRENT_FRAGMENT_MAP";
        FragmentManager fragmentManager = this.getChildFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag);
        if (!(fragment instanceof DeepLinkHandler.Listener)) {
            return;
        }
        ((DeepLinkHandler.Listener) fragment)
                .refreshMap();
    }

    @Override
    public final boolean isBackHandled() {
        // Returns false, which leaves the back press unhandled, when the tagged child is missing
        // or is not a DeepLinkHandler.Listener.
        final String fragmentTag = "CURRENT_FRAGMENT_MAP";
        FragmentManager fragmentManager = this.getChildFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag);
        if (!(fragment instanceof DeepLinkHandler.Listener)) {
            return false;
        }
        return ((DeepLinkHandler.Listener) fragment)
                .isBackHandled();
    }

    /**
     * Carries the values from compute to onResult. accommodations may hold any SKCoordinate
     * subtype, and it is cast to a raw ArrayList when passed to the map.
     */
    static final class MapState {
        ArrayList<? extends SKCoordinate> accommodations;
        boolean hasMetro;
        boolean hideDisplayOption;
    }
}
