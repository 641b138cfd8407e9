/*
 * On-my-way browser screen that shows OnMyWayListFragment and tracks itself as Browse-on-my-way.
 * On close it opens the nearby list unless the fragment reports its content as ready.
 */
package com.velbevik.view.browse;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.velbevik.Navigator;
import com.velbevik.view.fragment.browser.OnMyWayListFragment;

public class GuideBrowserOnMyWayListActivity extends BaseGuideBrowserListActivity {

    @Override
    public final void closeScreen() {

        if(browserListener != null && browserListener.isContentReady()) {
            return;
        }
        Navigator.openNearbyList(true, (Context) GuideBrowserOnMyWayListActivity.this);

    }

    @Override
    protected final Fragment createFragment() {
        return new OnMyWayListFragment();
    }

	@Override
	protected final String getTrackingName() {
		return "Browse-on-my-way";
	}


}
