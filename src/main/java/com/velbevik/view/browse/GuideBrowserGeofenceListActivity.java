/*
 * Geofence browser screen that shows GeofenceListFragment. On close it runs a TaskRunner task that
 * stores DISPLAY_ALL_PARAM as true and calls GuideSubject.selectAllByUser, then opens
 * GuideActivity.
 */
package com.velbevik.view.browse;

import androidx.fragment.app.Fragment;

import com.velbevik.Navigator;
import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.GuideSubject;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.view.fragment.browser.GeofenceListFragment;
import com.velbevik.view.guide.GuideActivity;

public class GuideBrowserGeofenceListActivity extends BaseGuideBrowserListActivity {


    @Override
    public final void closeScreen() {

        // When the fragment reports ready content, closeScreen returns before any task starts.
        if(browserListener != null && browserListener.isContentReady()) {
            return;
        }
        // Both writes happen in compute, and onResult runs after compute returns, so GuideActivity
        // opens only once the preference and selection are applied or the error is logged.
        TaskRunner.execute(new BackgroundTask() {
            @Override
            public Void compute() throws Exception {

                // Any exception is logged, so the task still returns and the guide still opens.
                try {
                    AppPreferences.getInstance(getApplicationContext()).putBoolean("DISPLAY_ALL_PARAM", true);
                    GuideSubject.selectAllByUser(DatabaseHelper.getInstance(getApplicationContext()));
                } catch (Exception e) {
                    ErrorLogger.log(e, false);
                }
                return null;
            }

            @Override
            public void onResult(Object data) {
                super.onResult(data);

                // Skips navigation when the activity is already finishing by the time the result
                // arrives.
                if (!isFinishing()) {
                    Navigator.openActivity(GuideActivity.class, true, GuideBrowserGeofenceListActivity.this);
                }
            }
        });

    }

    @Override
    protected final Fragment createFragment() {
        return new GeofenceListFragment();
    }

	@Override
	protected final String getTrackingName() {
		return "Browse-geofence";
	}


}
