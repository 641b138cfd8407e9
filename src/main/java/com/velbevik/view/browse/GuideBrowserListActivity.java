/*
 * Main guide browser screen that shows GuideListFragment and keeps the base tracking name. On
 * close, unless the fragment reports ready content, it routes by AppState's addSource to
 * accommodation screens, the nearby list or GuideActivity. For FAVORITE_LIST it first stores
 * DISPLAY_ALL_PARAM and calls selectAllByUser in a background task.
 */
package com.velbevik.view.browse;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;

import com.velbevik.Navigator;
import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.GuideSubject;
import com.velbevik.model.AddSource;
import com.velbevik.state.AppState;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.view.fragment.browser.GuideListFragment;
import com.velbevik.view.guide.GuideActivity;

public class GuideBrowserListActivity extends BaseGuideBrowserListActivity {

    @Override
    public final void closeScreen() {

        if(browserListener != null && browserListener.isContentReady()) {
            return;
        }
        // A null addSource is treated as GUIDE, which opens GuideActivity directly. This also
        // keeps null out of the switch, where an enum switch would throw NullPointerException.
        AddSource addSource = AppState.getInstance().addSource;
        if(addSource == null) {
            addSource = AddSource.GUIDE;
        }

        switch (addSource) {
            case ACCOMODATION_GENIUS:
                Navigator.openAccommodationGenius(-1, true, GuideBrowserListActivity.this);
                break;
            case ACCOMODATION:
                Navigator.openAccommodations(true, GuideBrowserListActivity.this);
                break;
            case ADD_TO_MY_TRIP:
            // Both add-to-trip sources share the nearby-list route.
            case ADD_TO_MY_TRIP_FROM_FAVORITE:
                Navigator.openNearbyList(true, (Context) GuideBrowserListActivity.this);
                break;
            case FAVORITE_LIST:

                // Same sequence as the geofence screen: the preference and selection are written
                // in compute with errors logged, then GuideActivity opens in onResult unless the
                // activity is finishing.
                TaskRunner.execute(new BackgroundTask() {
                    @Override
                    public Void compute() throws Exception {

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

                        if (!isFinishing()) {
                            Navigator.openActivity(GuideActivity.class, true, GuideBrowserListActivity.this);
                        }
                    }
                });

                break;
            case GUIDE:
                Navigator.openActivity(GuideActivity.class, true, GuideBrowserListActivity.this);
                break;
            default:
                // Any other source closes this screen with RESULT_CANCELED instead of opening
                // another one.
                setResult(Activity.RESULT_CANCELED);
                finish();
                break;
        }

    }

    @Override
    protected final Fragment createFragment() {
        return new GuideListFragment();
    }


}
