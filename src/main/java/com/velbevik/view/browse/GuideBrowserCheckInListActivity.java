/*
 * Check-in browser screen that shows CheckInListFragment and, on close, picks the next screen by
 * whether the journal holds any entries.
 */
package com.velbevik.view.browse;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.velbevik.Navigator;
import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.Journal;
import com.velbevik.view.fragment.browser.CheckInListFragment;

public class GuideBrowserCheckInListActivity extends BaseGuideBrowserListActivity {

    @Override
    public final void closeScreen() {

        // When the fragment reports isContentReady, the method returns without navigating.
        if(browserListener != null && browserListener.isContentReady()) {
            return;
        }
        // The database lookup runs in compute through TaskRunner, and navigation waits for
        // onResult, so the choice of screen is made only once the lookup has finished.
        TaskRunner.execute(new BackgroundTask() {
            @Override
            public Object compute() throws Exception {
                return Journal.hasEntries(DatabaseHelper.getInstance(GuideBrowserCheckInListActivity.this.getApplicationContext()));
            }

            @Override
            public void onResult(Object data) {
                Boolean hasEntries = (Boolean) data;
                // Nothing opens if the activity is already finishing or the result is null; true
                // opens the check-in list and false opens the empty check-in screen.
                if (!isFinishing() && hasEntries != null) {
                    if (hasEntries) {
                        Navigator.openCheckIns(true, (Activity) GuideBrowserCheckInListActivity.this);
                    } else {
                        Navigator.openCheckInsEmpty((Activity) GuideBrowserCheckInListActivity.this);
                    }
                }
            }
        });
    }

    @Override
    protected final Fragment createFragment() {
        return new CheckInListFragment();
    }

	@Override
	protected final String getTrackingName() {
		return "Browse-check-in";
	}


}
