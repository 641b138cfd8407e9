/*
 * Configures the pager list that PoiDialogFragment creates for modes outside its browser modes.
 * The inherited mode selects the data source, the extra value, whether location is found
 * automatically, and a subject class. The name of that class is built into the position and tag
 * preference keys. The date and category keys are scoped by mode, subjectId and the session guide
 * id, and are empty when subjectId is -1. Close events are forwarded to a parent implementing
 * PoiParentCallback.
 */
package com.velbevik.view.fragment.detail;

import android.os.Bundle;

import com.velbevik.offline.datasource.CursorQueryBuilder;
import com.velbevik.offline.datasource.PoiAllDataSource;
import com.velbevik.offline.datasource.PoiDataSource;
import com.velbevik.offline.datasource.PoiDefaultDataSource;
import com.velbevik.offline.datasource.PoiGeoDataSource;
import com.velbevik.offline.datasource.PoiGeofenceDataSource;
import com.velbevik.offline.datasource.PoiIdDataSource;
import com.velbevik.offline.datasource.PoiLocationDataSource;
import com.velbevik.offline.datasource.PoiMunicipalityDataSource;
import com.velbevik.offline.datasource.PoiMunicipalityMapDataSource;
import com.velbevik.offline.datasource.PoiNearbyDataSource;
import com.velbevik.offline.datasource.PoiShareDataSource;
import com.velbevik.offline.datasource.PoiSubjectDataSource;
import com.velbevik.offline.datasource.PoiSuggestedDataSource;
import com.velbevik.offline.datasource.PoiTourDataSource;
import com.velbevik.tools.AppSession;
import com.velbevik.view.browse.GuideBrowserGeofenceListActivity;
import com.velbevik.view.browse.GuideBrowserListActivity;
import com.velbevik.view.browse.GuideBrowserListPassTourActivity;
import com.velbevik.view.browse.GuideBrowserNearAccomodationListActivity;
import com.velbevik.view.browse.GuideBrowserOnMyWayListActivity;
import com.velbevik.view.browse.GuideBrowserCouponListActivity;
import com.velbevik.view.fragment.poi.PoiParentCallback;
import com.velbevik.view.fragment.poi.PoiPagerFragment;
import com.velbevik.view.map.MapViewActivity;
import com.velbevik.view.map.TripMapActivity;
import com.velbevik.view.more.MoreSearchPoiListActivity;
import com.velbevik.view.travel.GuideVoyageActivity;
import com.velbevik.view.trip.TripActivity;

public class PoiListFragment extends PoiPagerFragment implements PoiParentCallback {

    @Override
    public final PoiDataSource getPoiDataSource() {
        Bundle args = getArguments();
        // With no arguments, or with a mode not listed below, the default location-based source is
        // used.
        if (args != null) {
            switch (mode) {
                case 9100:
                    return new PoiLocationDataSource(location);
                case 11000:
                case 61000:
                    return new PoiIdDataSource(poiId);
                case 21000:
                case 21001:
                    // Outside the pager (KY_HAS_VIEW_PAGER false), one POI is loaded by id. Inside
                    // it, CursorQueryBuilder gets true as its first flag for 21001 and as its
                    // second flag for 21000.
                    if (!args.getBoolean("KY_HAS_VIEW_PAGER")) {
                        return new PoiIdDataSource(poiId);
                    }
                    return new CursorQueryBuilder(mode == 21001, mode == 21000);
                case 31000:
                    return new PoiShareDataSource(poiId, sharePoiId);
                case 41000:
                    return new PoiAllDataSource();
                case 51000:
                    return new PoiSubjectDataSource();
                case 71000:
                    return new PoiNearbyDataSource(location);
                case 101000:
                    return new PoiGeofenceDataSource(location);
                case 111000:
                    return new PoiSuggestedDataSource();
                case 121000:
                    return new PoiTourDataSource();
                case 131000:
                    org.mapsforge.a.a.a_2 latLong = new org.mapsforge.a.a.a_2(latitude, longitude);
                    // Mode 131000 passes -1 and 0 with the point, while 141000 passes poiId and 1.
                    return new PoiGeoDataSource(latLong, -1, 0);
                case 141000:
                    latLong = new org.mapsforge.a.a.a_2(latitude, longitude);
                    return new PoiGeoDataSource(latLong, poiId, 1);
                case 151000:
                    return new PoiMunicipalityDataSource(mPoiId);
                case 161000:
                    return new PoiMunicipalityMapDataSource(mPoiId);
            }
        }
        return new PoiDefaultDataSource(location);
    }

    @Override
    public final Object getPoiExtra() {
        switch (mode) {
            case 111000:
                return location;
            case 41000:
                return poiId;
            case 51000:
                return sharePoiId;
        }

        return super.getPoiExtra();
    }

    @Override
    public final boolean shouldAutoLocate() {
        // Only 101000 and 131000 find location automatically. 141000 also builds a geo point but
        // does not.
        return mode == 101000 || mode == 131000;
    }

    @Override
    public final Class<?> getSubjectClass() {
        Bundle args = getArguments();
        // subjectMode is read from the raw argument, not from the mode field, and is 0 when there
        // are no arguments. The 21001 and 21000 branches below test this value.
        int subjectMode = 0;
        if (args != null) {
            subjectMode = args.getInt("mode_poi_dialog", 0);
        }
        if (mode == 161000) {
            return PoiDialogFragment.class;
        } else if (mode == 151000) {
            return GuideBrowserCouponListActivity.class;
        } else if (mode == 131000) {
            return PoiDialogFragment.class;
        } else if (mode == 121000) {
            return GuideBrowserListPassTourActivity.class;
        } else if (mode == 111000) {
            return GuideBrowserNearAccomodationListActivity.class;
        } else if (mode == 101000) {
            return GuideBrowserGeofenceListActivity.class;
        } else if (mode == 9100) {
            return MoreSearchPoiListActivity.class;
        } else if (mode == 71000) {
            return GuideBrowserOnMyWayListActivity.class;
        } else if (mode == 11000) {
            return MapViewActivity.class;
        } else if (mode == 31000) {
            return GuideVoyageActivity.class;
        } else if (mode == 41000) {
            return PoiDialogFragment.class;
        } else if (subjectMode == 21001) {
            return TripMapActivity.class;
        } else if (subjectMode == 21000 || mode == 51000) {
            if (mapMode) {
                return TripMapActivity.class;
            }
            return TripActivity.class;
        }
        // Modes with no branch here, such as 61000 and 141000, end at the general browse list when
        // subjectMode is neither 21000 nor 21001.
        return GuideBrowserListActivity.class;
    }

    @Override
    public final String getStartDatePrefKey() {
        // A subjectId of -1 gives an empty key. The end-date and category keys repeat this guard.
        if (subjectId == -1) {
            return "";
        }
        AppSession.init(getContext());
        // For example, mode 41000 with subjectId 5 and guide 7 gives
        // optComp_new_startdate_41000_5_7.
        return "optComp_new_startdate_" + mode + "_" + subjectId + "_" + AppSession.guideId;
    }

    @Override
    public final String getEndDatePrefKey() {
        if (subjectId == -1) {
            return "";
        }
        AppSession.init(getContext());
        return "optComp_new_enddate_" + mode + "_" + subjectId + "_" + AppSession.guideId;
    }

    @Override
    public final String getCategoryKey() {
        if (subjectId == -1) {
            return "";
        }
        AppSession.init(getContext());
        return "current_category_key_" + mode + "_" + subjectId + "_" + AppSession.guideId;
    }

    @Override
    public final String getCurrentPositionKey() {
        // The key includes mode as well as the class name, so modes that share a subject class
        // still keep separate positions.
        String name = getSubjectClass().getName();
        AppSession.init(getContext());
        return "CURRENT_POSITION_POI_" + mode + "_" + name + "_" + AppSession.guideId;
    }

    @Override
    public final String getKeyTagPrefKey() {
        // The tag key leaves out mode, so all modes that resolve to one subject class share a tag
        // value per guide. For example, 41000, 131000 and 161000 all resolve to PoiDialogFragment.
        String name = getSubjectClass().getName();
        AppSession.init(getContext());
        return "KY_KEY_TAG_" + name + "_" + AppSession.guideId;
    }

    @Override
    public final void notifyParentClosed() {
        if (getParentFragment() instanceof PoiParentCallback) {
            ((PoiParentCallback) getParentFragment()).notifyParentClosed();
        }
    }
}
