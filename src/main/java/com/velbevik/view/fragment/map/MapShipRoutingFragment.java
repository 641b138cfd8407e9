/*
 * Hosts a routing map in the map_ship_routing_fragment layout, with a search button, a display
 * option button and a cancel button that clears the current route. The map child is found under
 * the tag CURRENT_FRAGMENT_MAP and given the KGE, KGS and KRC extras of the hosting activity's
 * intent. It is then kept in the inherited map field, which is null before onViewCreated and after
 * onDestroyView. Search results and checked locations are pushed to that map, and the search is
 * then closed through Navigator. Request or result code 645 clears the route; other codes go to
 * the base class.
 */
package com.velbevik.view.fragment.map;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.Navigator;
import com.velbevik.tools.ToastUtils;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.base.FragmentHelper;
import com.velbevik.view.fragment.map.filter.RoutingFragment;
import com.velbevik.view.fragment.search.SearchFragment;
import com.velbevik.view.map.MapViewActivity;
import com.runawaytrips.guides.alicante.R;
import com.skobbler.ngx.search.SKSearchResult;

public class MapShipRoutingFragment
    extends MapHostFragment<BaseMapFragment>
    implements BaseMtripFragment.BackNavigationHandler, FragmentHelper.Callback, SearchFragment.SearchCallback {

    @Override
    public final String getTitle() {
        return "";
    }

    public final String getHint() {
        return "";
    }

    public final String getExtraText() {
        return "";
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.map_ship_routing_fragment;
    }

    @Override
    protected final void setupViews() {
        // setupDisplayOptionButton reads getView(), which is already set because setupViews runs
        // from onViewCreated.
        setupDisplayOptionButton();
        final View view = getView();
        view.findViewById(R.id.searchBtn).setOnClickListener(
                new SearchClickListener(this));

        // cancelIV
        final View cancel = view.findViewById(R.id.cancelIV);
        // The cancel button is made visible each time views are set up; cancelRouting hides it
        // again.
        cancel.setVisibility(View.VISIBLE);
        cancel.setOnClickListener(new CancelClickListener(this, cancel));
    }

    @Override
    protected final BaseMapFragment createMapFragment() {
        final FragmentManager manager = getChildFragmentManager();
        // A fragment already registered under this tag in the child manager is reused; else the
        // routing map is created.
        Fragment fragment = manager.findFragmentByTag("CURRENT_FRAGMENT_MAP");
        // initialize the map fragment
        if (fragment == null) {
            fragment = new RoutingFragment();
        }

        final Intent intent = getActivity().getIntent();
        Bundle arg = new Bundle();
        arg.putString("KGE", intent.getStringExtra("KGE"));
        arg.putString("KGS", intent.getStringExtra("KGS"));
        // KRC falls back to -1 when the intent lacks it, while missing string extras are stored as
        // null.
        arg.putInt("KRC", intent.getIntExtra("KRC", -1));
        fragment.setArguments(arg);
        final FragmentTransaction transaction = manager.beginTransaction();
        // An unadded fragment goes through a with the container id and tag, and an added one
        // through c, so repeated calls do not register it twice.
        if(!fragment.isAdded()){
            transaction.add(R.id.map_fragment_container, fragment, "CURRENT_FRAGMENT_MAP");
        }else{
            transaction.show(fragment);
        }
        transaction.commit();
        manager.executePendingTransactions();
        return (BaseMapFragment) fragment;
    }

    @Override
    public final Class getActivityClass() {
        // Points the preference keys built in MapHostFragment at MapViewActivity, so this fragment
        // shares its subject, message and position keys with that activity's name.
        return MapViewActivity.class;
    }

    @Override
    public final void refreshMap() {
        if (map == null) {
            return;
        }
        // Same as the base version, except that isActivityGone is not consulted here.
        map.onMapStateChanged(false, true, false, false);
    }

    @Override
    public final void refreshMapIfNeeded(boolean refreshTripsLocations) {
        if (map == null) {
            return;
        }
        map.onMapStateChanged(false, true, false, refreshTripsLocations);
    }

    @Override
    public final boolean canNavigateBack() {
        return false;
    }

    @Override
    public final void onSearchResult(SKSearchResult result, String guideName) {
        // Assumes map is non-null; unlike onLocationChecked there is no guard.
        map.showSearchResult(result);
        Navigator.closeSearch(getChildFragmentManager(), getActivity());
    }

    @Override
    public final void onLocationChecked(int requestId, int lat, int longitude, String error) {
        // Should control if location is within map limits, if not alert the
        // user
        if (map == null) {
            // Returning here also skips closing the search.
            return;
        }
        if (!map.showLocation(requestId)) {
            // The toast shows only when showLocation returns false; the search is closed either
            // way.
            ToastUtils.show(R.string.This_location_is_outside_the_map_boundaries, "}", 0, (ViewGroup) getView(), getActivity());
        }
        Navigator.closeSearch(getChildFragmentManager(), getActivity());
    }

    /**
     * map actions
     */

    @Override
    public final void onMapRequest(int requestCode, String srcFrag, Object args) {

        switch (requestCode) {

            // 645 clears the route on the map; every other code goes to the MapHostFragment chain.
            case 645:
                map.clearRouting();
                break;
            default:
                super.onMapRequest(requestCode, srcFrag, args);
                break;
        }
    }

    @Override
    public final void onMapResult(int resultCode) {

        switch (resultCode) {
            case 645:
                map.clearRouting();
                break;
            default:
                super.onMapResult(resultCode);
                break;
        }
    }

    static void openSearch(MapShipRoutingFragment fragment) {
        Navigator.openSearch(fragment.getChildFragmentManager());
    }

    // Clears the route on the map and hides the cancel button
    static void cancelRouting(MapShipRoutingFragment fragment, View view) {
        // Requires map to be non-null; view is the button that setupViews handed to
        // CancelClickListener.
        fragment.map.clearRouting();
        view.setVisibility(View.GONE);
    }

    /**
     * map impl
     */

    @Override
    public final boolean isContentReady() {
        // Content counts as ready only when Navigator.closeSearch returns false.
        return !Navigator.closeSearch(getChildFragmentManager(), getActivity());
    }

    public final String getDisplayMessage() {
        // Reads the text stored under getMessageKey, for example
        // mess_com.velbevik.view.map.MapViewActivity_ plus the session suffix, and yields an empty
        // string when nothing is stored.
        return activityDelegate.getString(getMessageKey(), "");
    }

}
