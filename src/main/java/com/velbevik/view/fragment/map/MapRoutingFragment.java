/*
 * Hosts the route-planning map, whose child is always the filter package's MapRoutingFragment,
 * added once under the tag "CURRENT_FRAGMENT_MAP". Map requests and results with id 645 clear the
 * route on that child, and all other ids go to the parent handlers. A cancel button shown at setup
 * also clears the route and then hides itself. Search selections close the search, and the two
 * refresh methods forward to the child's onMapStateChanged.
 */
package com.velbevik.view.fragment.map;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.Navigator;
import com.velbevik.tools.ToastUtils;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.search.SearchFragment;
import com.velbevik.view.map.MapViewActivity;
import com.runawaytrips.guides.alicante.R;
import com.skobbler.ngx.search.SKSearchResult;

/**
 * Route planning map fragment.
 */
public class MapRoutingFragment extends MapHostFragment<BaseMapFragment>
        implements BaseMtripFragment.BackNavigationHandler,
        SearchFragment.Listener {

    @Override
    public final void onMapRequest(int eventId, String key, Object value) {
        // Event 645 is consumed here: it clears the route on the child map and skips the inherited
        // handling. Any other id goes to super.
        if (eventId == 645) {
            BaseMapFragment frag = map;
            frag
                    .clearRouting();
            return;
        }
        super
                .onMapRequest(eventId, key, value);
    }

    @Override
    public final void onMapResult(int item) {
        // Same rule as onMapRequest: item 645 clears the route and stops, and any other item goes
        // to super.
        if (item == 645) {
            BaseMapFragment frag = map;
            frag
                    .clearRouting();
            return;
        }
        super
                .onMapResult(item);
    }

    @Override
    public final void onLocationSelected(int latitude,
                                         int longitude, int zoomLevel, final String category) {
        // isInsideBoundaries gets only the latitude. A location outside the boundaries just shows
        // a toast, and the search is closed in both cases.
        BaseMapFragment frag = map;
        if (frag == null) {
            return;
        }
        boolean insideMap = frag.isInsideBoundaries(latitude);
        if (!insideMap) {
            ToastUtils.show(R.string.This_location_is_outside_the_map_boundaries,
                    "}", 0, (ViewGroup) getView(),
                    getActivity());
        }
        Navigator.closeSearch(getChildFragmentManager(), getActivity());
    }

    @Override
    public final void onSearchResultSelected(SKSearchResult searchResult,
                                             String category) {
        // There is no null check, so the child map must already exist when a search result is
        // delivered.
        BaseMapFragment frag = map;
        frag.showSearchResult(searchResult);
        Navigator.closeSearch(getChildFragmentManager(), getActivity());
    }

    @Override
    public final String getDisplayMessage() {
        // Reads the text stored under getMessageKey, or an empty string when none is stored.
        return activityDelegate.getString(getMessageKey(), "");
    }

    @Override
    public final boolean isContentReady() {
        // Asks Navigator to close the search and reports ready only when closeSearch returns
        // false.
        return !Navigator.closeSearch(getChildFragmentManager(), getActivity());
    }

    @Override
    public final String getTitle() {
        return "";
    }

    @Override
    public final String getHint() {
        return "";
    }

    @Override
    public final String getExtraText() {
        return "";
    }

    @Override
    public final boolean canNavigateBack() {
        return false;
    }

    @Override
    protected final int getLayoutId()
    {
        return R.layout.map_routing_fragment;
    }

    @Override
    protected final void setupViews() {
        // The search button always opens search in the child fragment manager. No guide check is
        // made here.
        setupDisplayOptionButton();
        getView().findViewById(R.id.searchBtn).setOnClickListener(
                v -> Navigator.openSearch(getChildFragmentManager()));
        final View cancelView = getView()
                .findViewById(R.id.cancelIV);
        // The cancel control is made visible on every setup. After a click has cleared the route
        // and hidden it, nothing in this class shows it again until setup runs again.
        cancelView.setVisibility(View.VISIBLE);
        cancelView.setOnClickListener(v -> {
            map.clearRouting();
            cancelView.setVisibility(View.GONE);
        });
    }

    @Override
    protected final BaseMapFragment createMapFragment() {
        // Whether online or offline, the same child type is created. An existing child found by
        // tag is reused, so repeated calls add it only once.
        final String fragmentTag = "CURRENT_FRAGMENT_MAP";

        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag);

        if (fragment == null) {
            // online or not, the route is calculated and drawn on the Skobbler map
            fragment = new com.velbevik.view.fragment.map.filter.MapRoutingFragment();
        }

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (!fragment.isAdded()) {
            fragmentTransaction
                    .add(R.id.map_fragment_container,
                            fragment, fragmentTag);
        } else {
            fragmentTransaction.show(fragment);
        }
        fragmentTransaction.commit();
        // Attaches the child before returning it, so the caller gets a fragment that is already
        // added.
        fragmentManager.executePendingTransactions();
        return (BaseMapFragment) fragment;
    }

    @Override
    public final Class getActivityClass() {
        return MapViewActivity.class;
    }

    @Override
    public final void refreshMap() {
        // Both refresh methods pass true as the second flag. refreshMap fixes the fourth flag to
        // false, while refreshMapIfNeeded passes its visible argument there. Both do nothing while
        // the child map is null.
        BaseMapFragment frag = map;
        if (frag == null) {
            return;
        }
        frag.onMapStateChanged(false, true,
                false, false);
    }

    @Override
    public final void refreshMapIfNeeded(boolean visible) {
        BaseMapFragment frag = map;
        if (frag == null) {
            return;
        }
        frag.onMapStateChanged(false, true,
                false, visible);
    }

}
