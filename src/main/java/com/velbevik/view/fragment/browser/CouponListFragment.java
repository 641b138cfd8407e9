package com.velbevik.view.fragment.browser;

import com.velbevik.location.LocationCache;
import com.velbevik.offline.datasource.PoiDefaultDataSource;
import com.velbevik.offline.datasource.PoiDataSource;
import com.velbevik.view.browse.GuideBrowserCouponListActivity;

/**
 * The coupon subject's list, with its state kept under the coupon screen's keys.
 */
public class CouponListFragment extends GuideListFragment {

    @Override
    public String getScreenName() {
        return GuideBrowserCouponListActivity.class.getName();
    }

    @Override
    public PoiDataSource createDataQuery() {
        return new PoiDefaultDataSource(LocationCache.getInstance().getFreshLocation());
    }
}
