/*
 * Reuses the guide list with the geofence data source, the geofence screen's name as the key for
 * its stored state, and a POI dialog mode of its own. The source is built from LocationCache's
 * fresh location whenever createDataQuery is called.
 */
package com.velbevik.view.fragment.browser;

import com.velbevik.location.LocationCache;
import com.velbevik.offline.datasource.PoiGeofenceDataSource;
import com.velbevik.offline.datasource.PoiDataSource;
import com.velbevik.view.browse.GuideBrowserGeofenceListActivity;

/**
 * The places the user gets alerts near, measured from the user's position.
 */
public class GeofenceListFragment extends GuideListFragment {

    @Override
    public String getScreenName() {
        return GuideBrowserGeofenceListActivity.class.getName();
    }

    @Override
    protected int getPoiMode() {
        return 101000;
    }

    @Override
    public PoiDataSource createDataQuery() {
        return new PoiGeofenceDataSource(LocationCache.getInstance().getFreshLocation());
    }
}
