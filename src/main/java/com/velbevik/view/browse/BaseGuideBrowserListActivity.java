/*
 * Base screen for the guide browser lists. On creation it records a screen view under the name
 * from getTrackingName, inflates the shared container layout and adds the fragment that each
 * subclass builds in createFragment. When that fragment implements BackNavigationHandler, it is
 * kept in browserListener, which the subclasses check in closeScreen and which onSearchRequested
 * forwards to. The reference is dropped in onDestroy.
 */
package com.velbevik.view.browse;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.tools.Analytics;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.runawaytrips.guides.alicante.R;

public abstract class BaseGuideBrowserListActivity extends BaseMtripActivity {

    /**
     * Set only when the created fragment implements the handler and null otherwise, so every use
     * is null-checked.
     */
    protected BaseMtripFragment.BackNavigationHandler browserListener;

    @Override
    public boolean onSearchRequested() {
        if (browserListener != null) {
            browserListener.canNavigateBack();
        }

        // Returning false means the search request is never accepted here.
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        browserListener = null;

    }
    @Override
    public final void onCreateActivity(final Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);

        final String trackingName = this.getTrackingName();
        getApplicationContext();
        Analytics.trackScreen(trackingName);

        setContentView(R.layout.guide_browser_list_activity_new);

        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        final Fragment mainFragment = createFragment();
        transaction.add(R.id.fragment_browser_container, mainFragment);
        transaction.commit();
        if(mainFragment instanceof BaseMtripFragment.BackNavigationHandler) {
            browserListener = (BaseMtripFragment.BackNavigationHandler) mainFragment;
        }
    }

    protected String getTrackingName() {
        return "Brower";
    }

    protected abstract Fragment createFragment();
}
