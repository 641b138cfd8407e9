package com.velbevik.view.fragment.map;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.Navigator;
import com.velbevik.tools.ToastUtils;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.base.RouteOptionsFragment;
import com.velbevik.view.fragment.map.trip.OfflineRouteMapFragment;
import com.velbevik.view.fragment.search.SearchFragment;
import com.velbevik.view.map.MapViewActivity;
import com.runawaytrips.guides.alicante.R;
import com.skobbler.ngx.search.SKSearchResult;

/**
 * Route planning map fragment.
 */
public class MapRoutingFragment extends MapHostFragment<BaseMapFragment>
        implements BaseMtripFragment.BackNavigationHandler,
        RouteOptionsFragment.Listener, SearchFragment.Listener {

    @Override
    public final void onEvent(int eventId, String key, Object value) {
        if (eventId == 645) {
            BaseMapFragment frag = mapFragment;
            frag
                    .cancelRoute();
            return;
        }
        super
                .onEvent(eventId, key, value);
    }

    @Override
    public final void onAction(int item) {
        if (item == 645) {
            BaseMapFragment frag = mapFragment;
            frag
                    .cancelRoute();
            return;
        }
        super
                .onAction(item);
    }

    @Override
    public final void onLocationSelected(int latitude,
                                         int longitude, int zoomLevel, final String category) {
        BaseMapFragment frag = mapFragment;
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
        BaseMapFragment frag = mapFragment;
        frag.showSearchResult(searchResult);
        Navigator.closeSearch(getChildFragmentManager(), getActivity());
    }

    @Override
    public final String getDisplayMessage() {
        return activityDelegate.getString(getMessageKey(), "");
    }

    @Override
    public final boolean isContentReady() {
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
    protected final void setupSearch() {
        setupViews();
        getView().findViewById(R.id.searchBtn).setOnClickListener(
                v -> Navigator.openSearch(getChildFragmentManager()));
        final View cancelView = getView()
                .findViewById(R.id.cancelIV);
        cancelView.setVisibility(View.VISIBLE);
        cancelView.setOnClickListener(v -> {
            mapFragment.cancelRoute();
            cancelView.setVisibility(View.GONE);
        });
    }

    @Override
    protected final BaseMapFragment createMapFragment() {
        final String fragmentTag = "CURRENT_FRAGMENT_MAP";

        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag);

        if (fragment == null) {
            if (hasNetworkConnection()) {
                return null;
            }
            fragment = new OfflineRouteMapFragment();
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
        fragmentManager.executePendingTransactions();
        return (BaseMapFragment) fragment;
    }

    @Override
    public final Class getMapActivityClass() {
        return MapViewActivity.class;
    }

    @Override
    public final void clearRoute() {
        BaseMapFragment frag = mapFragment;
        if (frag == null) {
            return;
        }
        frag.updateRouteDisplay(false, true,
                false, false);
    }

    @Override
    public final void setRouteVisible(boolean visible) {
        BaseMapFragment frag = mapFragment;
        if (frag == null) {
            return;
        }
        frag.updateRouteDisplay(false, true,
                false, visible);
    }

}
