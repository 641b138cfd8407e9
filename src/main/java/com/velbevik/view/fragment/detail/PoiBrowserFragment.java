/*
 * Supplies the browser variant of the POI host. It picks the data source that feeds the list from
 * the inherited mode, and builds the string keys under which browsing state is stored: search
 * toggle, message, date range, options, category, selection, municipality, POI and position. Each
 * key joins a fixed prefix with mode, then either mapMode or the coupon list activity's class
 * name, then AppSession.guideId, so state is kept apart per guide and mode. Keys built from
 * mapMode come back empty when mapMode is -1. Close notifications go up to a parent fragment that
 * implements PoiParentCallback.
 */
package com.velbevik.view.fragment.detail;

import com.velbevik.Navigator;
import com.velbevik.offline.datasource.PoiDataSource;
import com.velbevik.offline.datasource.PoiEmptyDataSource;
import com.velbevik.offline.datasource.PoiIdDataSource;
import com.velbevik.offline.datasource.PoiMapDataSource;
import com.velbevik.tools.AppSession;
import com.velbevik.view.browse.GuideBrowserCouponListActivity;
import com.velbevik.view.fragment.poi.BasePoiHostFragment;
import com.velbevik.view.fragment.poi.PoiParentCallback;

import java.util.List;

public class PoiBrowserFragment extends BasePoiHostFragment implements PoiParentCallback {

    @Override
    public final PoiDataSource createDataSource() {
        // Only 15200405 and 15200430 get a dedicated source. Every other mode falls through to the
        // empty source, including 1520040, which PoiDialogFragment also routes to this class.
        if (mode == 15200405) {
            return new PoiIdDataSource(poiId);
        } else if (mode == 15200430) {
            return new PoiMapDataSource(mPoiKey);
        }
        return new PoiEmptyDataSource();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        subjectId = -1;
    }

    @Override
    public final String getSearchOpenKey() {
        // AppSession.init runs before each read of guideId, so the key uses the session for this
        // fragment's context. For example, mode 15200405 with guide 7 gives
        // is_search_open15200405_7, with no separator before the mode.
        AppSession.init(getContext());
        return "is_search_open" + mode + "_" + AppSession.guideId;
    }

    @Override
    public final String getMessKey() {
        AppSession.init(getContext());
        return "mess" + mode + "_" + AppSession.guideId;
    }

    @Override
    public final String getStartDateKey() {
        // A mapMode of -1 yields an empty key. The same guard is repeated in every key below that
        // embeds mapMode.
        if (mapMode == -1) {
            return "";
        }
        AppSession.init(getContext());
        // For example, mode 15200430 with mapMode 3 and guide 7 gives
        // optComp_new_startdate_15200430_3_7.
        return "optComp_new_startdate_" + mode + "_" + mapMode + "_" + AppSession.guideId;
    }

    @Override
    public final String getEndDateKey() {
        if (mapMode == -1) {
            return "";
        }
        AppSession.init(getContext());
        return "optComp_new_enddate_" + mode + "_" + mapMode + "_" + AppSession.guideId;
    }

    @Override
    public final String getOptCompKey() {
        if (mapMode == -1) {
            return "";
        }
        AppSession.init(getContext());
        return "optComp_new_" + mode + "_" + mapMode + "_" + AppSession.guideId;
    }

    @Override
    public final String getCategoryKey() {
        if (mapMode == -1) {
            return "";
        }
        AppSession.init(getContext());
        return "current_category_key_" + mode + "_" + mapMode + "_" + AppSession.guideId;
    }

    @Override
    public final String getSelectionKey() {
        if (mapMode == -1) {
            return "";
        }
        AppSession.init(getContext());
        return "current_selection_" + mode + "_" + mapMode + "_" + AppSession.guideId;
    }

    @Override
    public final String getBrowserPoiKey() {
        AppSession.init(getContext());
        // The coupon list activity's fully qualified class name takes the place of mapMode, so
        // this key and the position key are built even when mapMode is -1.
        return "id_poi_key_of_br_" + mode + "_" + GuideBrowserCouponListActivity.class.getName() + "_" + AppSession.guideId;
    }

    @Override
    public final String getCurrentPositionKey() {
        AppSession.init(getContext());
        return "CURRENT_POSITION_POI_" + mode + "_" + GuideBrowserCouponListActivity.class.getName() + "_" + AppSession.guideId;
    }

    @Override
    public final String getMunicipalityKey() {
        if (mapMode == -1) {
            return "";
        }
        AppSession.init(getContext());
        return "current_municipality_key_" + mode + "_" + mapMode + "_" + AppSession.guideId;
    }

    @Override
    public final Class<?> getActivityClass() {
        return GuideBrowserCouponListActivity.class;
    }

    @Override
    public final boolean canNavigateBack() {
        return false;
    }

    @Override
    public final void notifyParentClosed() {
        // The close event is passed on only when the parent implements PoiParentCallback; with no
        // such parent it is dropped.
        if (getParentFragment() instanceof PoiParentCallback) {
            ((PoiParentCallback) getParentFragment()).notifyParentClosed();
        }
    }

    @Override
    public final boolean isContentReady() {
        // The readiness query triggers navigation as a side effect, passing mapMode and a null
        // list, and then always reports not ready.
        Navigator.navigateTo(mapMode, (List) null, getActivity());
        return false;
    }
}
