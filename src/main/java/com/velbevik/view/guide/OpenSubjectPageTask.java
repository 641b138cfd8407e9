/*
 * Opens the page for a subject. compute asks whether subject id has POIs and returns 200 if it
 * does and 201 if not. onResult opens the article page for 200. For 201 it shows the subject's
 * stored text in an HTML dialog on a black background. Nothing opens while the activity is
 * finishing.
 */
package com.velbevik.view.guide;

import android.content.Context;
import android.graphics.Color;

import com.velbevik.async.BackgroundTask;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.GuideSubject;
import com.velbevik.guide.GuideTextQueries;
import com.velbevik.offline.AccomodationNavigator;
import com.velbevik.offline.FileStorage;
import com.velbevik.Navigator;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.view.BaseParseActivity;

final class OpenSubjectPageTask extends BackgroundTask {

    OpenSubjectPageTask(BaseParseActivity activity, int id) {
        super();
        this.activity = activity;
        this.id = id;
    }

    @Override
    public java.lang.Object compute() throws java.lang.Exception {
        return checkGuideStatus();
    }

    @Override
    public void onResult(final java.lang.Object object) {
        // The Integer always comes from checkGuideStatus, which never returns null.
        Integer integerVal = (Integer) object;
        if(!activity.isFinishing()) {
            if(integerVal.intValue() == 200) {
                AccomodationNavigator.openArticleFromPage(id, activity);
                return;
            }
            if(integerVal.intValue() == 201) {
                Context context = activity.getApplicationContext();
                String textFromDatabase = GuideTextQueries.getText(id, DatabaseHelper.getInstance(context));
                String baseUrl = "file://" + FileStorage.getInstance(context).getRootPath() + "/files";
                AppSettings.reset();
                Navigator.showHtmlDialog("", textFromDatabase, baseUrl, Color.BLACK, activity);
            }
        }
    }

    /**
     * A database failure is logged and yields -1, which matches neither branch in onResult, so
     * nothing opens.
     */
    private Integer checkGuideStatus() {
        try {
            return Integer.valueOf(GuideSubject.hasPoiForSubject(DatabaseHelper.getInstance(activity.getApplicationContext()), id) ? 200 : 201);
        } catch(Exception e) {
            ErrorLogger.log(e, false);
            return Integer.valueOf(-1);
        }
    }

    final BaseParseActivity activity;
    final int id;
}
