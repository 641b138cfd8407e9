package com.velbevik.view.guide;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.velbevik.async.BackgroundTask;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.AncillaryInfo;
import com.velbevik.Navigator;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseParseActivity;
import com.velbevik.view.fragment.guide.selection.SubjectListDialog;

final class OpenAncillaryLinkTask extends BackgroundTask {

    OpenAncillaryLinkTask(BaseParseActivity activity, int id, FragmentManager fm) {
        super();
        this.activity = activity;
        this.id = id;
        this.fm = fm;
        // This is the fallback subject that showGuideDialog opens when a tag has no subject.
        defaultValue = -1;
    }

    @Override
    public void onResult(final java.lang.Object object) {
        String s = (String) object;
        if(!activity.isFinishing()) {
            activity.hideProgress(145);
            if(!StringUtils.isEmpty(s)) {
                // The suffix check comes first, so any URL ending in ".pdf" opens as a PDF
                // whatever its scheme.
                if(s.endsWith(".pdf")) {
                    Navigator.openPdf(s, activity);
                    return;
                }
                if(s.startsWith("mtrip://suggested_itineraries")) {
                    Navigator.openSuggestedItineraries((Context) activity);
                    return;
                }
                if(s.startsWith("mtrip://subjects?type=")) {
                    if(fm != null) {
                        SubjectListDialog.showDialog(fm, s.substring("mtrip://subjects?type=".length()));
                    }
                    return;
                }
                if(s.startsWith("mtrip://tag/")) {
                    GuideActions.showGuideDialog(Integer.parseInt(s.substring("mtrip://tag/".length())), defaultValue, activity);
                    return;
                }
                if(s.startsWith("mtrip://article/")) {
                    int i = Integer.parseInt(s.substring("mtrip://article/".length()));
                    GuideActions.openArticle(i, activity);
                    return;
                }
                Navigator.showWebPage(-1, -1, false, s, "", activity);
            }
        }
    }

    @Override
    public void onPrepare() {
        activity.showProgress(145);
    }

    @Override
    public java.lang.Object compute() throws java.lang.Exception {
        final DatabaseHelper db = DatabaseHelper.getInstance(activity.getApplicationContext());
        String url = GuideActions.appendBookingDates(AncillaryInfo.getAncillaryUrl("", id, db), db);
        return url;
    }

    final BaseParseActivity activity;
    final int id;
    final int defaultValue;
    final FragmentManager fm;
}
