/*
 * Reuses the guide list with the tour data source, the pass-tour screen's name as the key for its
 * stored state, and its own POI dialog mode. Unlike the located lists, its source takes no
 * position.
 */
package com.velbevik.view.fragment.browser;

import com.velbevik.offline.datasource.PoiTourDataSource;
import com.velbevik.offline.datasource.PoiDataSource;
import com.velbevik.view.browse.GuideBrowserListPassTourActivity;

/**
 * The tours of the guide's pass.
 */
public class PassTourListFragment extends GuideListFragment {

    @Override
    public String getScreenName() {
        return GuideBrowserListPassTourActivity.class.getName();
    }

    @Override
    protected int getPoiMode() {
        return 121000;
    }

    @Override
    public PoiDataSource createDataQuery() {
        return new PoiTourDataSource();
    }
}
