/*
 * Coupon browser screen that shows CouponListFragment, tracks itself as Browse-coupon and, on
 * close, opens GuideActivity unless the fragment reports its content as ready.
 */
package com.velbevik.view.browse;

import androidx.fragment.app.Fragment;

import com.velbevik.Navigator;
import com.velbevik.view.fragment.browser.CouponListFragment;
import com.velbevik.view.guide.GuideActivity;

public class GuideBrowserCouponListActivity extends BaseGuideBrowserListActivity {

    @Override
    public final void closeScreen() {

        if(browserListener != null && browserListener.isContentReady()) {
            return;
        }
        Navigator.openActivity(GuideActivity.class, true, this);

    }

    @Override
    protected final Fragment createFragment() {
        return new CouponListFragment();
    }

	@Override
	protected final String getTrackingName() {
		return "Browse-coupon";
	}


}
