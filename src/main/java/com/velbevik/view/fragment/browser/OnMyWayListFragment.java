/*
 * Reuses the guide list with the nearby data source, the on-my-way screen's name as the key for
 * its stored state, and its own POI dialog mode. The source takes LocationCache's fresh location
 * whenever createDataQuery builds it.
 */
package com.velbevik.view.fragment.browser;

import com.velbevik.location.LocationCache;
import com.velbevik.offline.datasource.PoiNearbyDataSource;
import com.velbevik.offline.datasource.PoiDataSource;
import com.velbevik.view.browse.GuideBrowserOnMyWayListActivity;

/**
 * Located POIs around the user's position, nearest on the way.
 */
public class OnMyWayListFragment extends GuideListFragment {

    @Override
    public String getScreenName() {
        return GuideBrowserOnMyWayListActivity.class.getName();
    }

    @Override
    protected int getPoiMode() {
        return 71000;
    }

    @Override
    public PoiDataSource createDataQuery() {
        return new PoiNearbyDataSource(LocationCache.getInstance().getFreshLocation());
    }
}
