package com.velbevik.view.fragment.browser;

import com.velbevik.offline.datasource.PoiSuggestedDataSource;
import com.velbevik.offline.datasource.PoiDataSource;
import com.velbevik.view.browse.GuideBrowserNearAccomodationListActivity;

/**
 * Places to add to the trip around its accommodation: located POIs not yet in the trip.
 */
public class NearAccomodationListFragment extends GuideListFragment {

    @Override
    public String getScreenName() {
        return GuideBrowserNearAccomodationListActivity.class.getName();
    }

    @Override
    protected int getPoiMode() {
        return 111000;
    }

    @Override
    public PoiDataSource createDataQuery() {
        return new PoiSuggestedDataSource();
    }
}
