/*
 * Refreshes AppSettings, removes a saved scroll key and asks the database whether an advertising
 * picture exists, all off the main thread. The activity's loading flag is raised before the query
 * and cleared after it. A true result then opens the home screen; any other result opens
 * GuideActivity.
 */
package com.velbevik.view;

import android.content.Context;

import com.velbevik.Navigator;
import com.velbevik.async.BackgroundTask;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.GuideQueries;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.guide.GuideActivity;

final class GuideIntroLoaderTask extends BackgroundTask {
    final GuideIAMtripActivity activity;

    GuideIntroLoaderTask(GuideIAMtripActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(Object data) {
        Boolean boolValue = (Boolean) data;
        activity.loading = false;
        Context context = activity.getApplicationContext();
        // The Boolean comes from GuideQueries.hasAdvertisingPicture in doInBackground; this
        // callback does not check whether the activity is finishing.
        if (StringUtils.toBoolean(boolValue)) {
            Navigator.openHome((Context) activity);
        } else {
            Navigator.openActivity(GuideActivity.class, true, activity);
        }
    }

    @Override
    public void onPrepare() {
        activity.loading = true;
    }

    @Override
    public Object compute() throws Exception {
        Context context = activity.getApplicationContext();
        AppSettings.getInstance(context).refresh(context);
        activity.sessionHelper.remove("KY_KEY_SCROLL_STATE");
        return GuideQueries.hasAdvertisingPicture(DatabaseHelper.getInstance(context));
    }
}
