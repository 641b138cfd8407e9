/*
 * Feeds the trip pager. Outside the pager it loads a single POI by the ID_POI_KEY argument; inside
 * it, it uses a CursorQueryBuilder whose flags are isMapMode() and its negation. The subject class
 * follows the same map-or-list choice, and it never finds location automatically.
 */
package com.velbevik.view.fragment.detail;

import com.velbevik.offline.datasource.CursorQueryBuilder;
import com.velbevik.offline.datasource.PoiDataSource;
import com.velbevik.offline.datasource.PoiIdDataSource;
import com.velbevik.view.fragment.poi.PoiPagerFragment;
import com.velbevik.view.map.TripMapActivity;
import com.velbevik.view.trip.TripActivity;

public class PoiTripFragment extends PoiPagerFragment {

    @Override
    public final PoiDataSource getPoiDataSource() {
        // getArguments() is read here without a null check, so arguments must have been set.
        if (!getArguments().getBoolean("KY_HAS_VIEW_PAGER")) {
            return new PoiIdDataSource(getArguments().getInt("ID_POI_KEY"));
        }
        return new CursorQueryBuilder(isMapMode(), !isMapMode());
    }

    @Override
    public final Class<?> getSubjectClass() {
        if (isMapMode()) {
            return TripMapActivity.class;
        } else {
            return TripActivity.class;
        }
    }

    @Override
    public final boolean shouldAutoLocate() {
        return false;
    }
}
