/*
 * Pass-tour browser screen that shows PassTourListFragment. On close it reads the current-subject
 * id saved for GuideBrowserListActivity with the GUIDE source and the current guide, then opens
 * that subject through Navigator.
 */
package com.velbevik.view.browse;

import androidx.fragment.app.Fragment;

import com.velbevik.Navigator;
import com.velbevik.model.AddSource;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.fragment.browser.PassTourListFragment;

public class GuideBrowserListPassTourActivity extends BaseGuideBrowserListActivity {

    @Override
    public final void closeScreen() {

        if(browserListener != null && browserListener.isContentReady()) {
            return;
        }

        final AppPreferences settings = AppPreferences.getInstance(getApplicationContext());
        final String source = AddSource.GUIDE.toString();
        final String className = GuideBrowserListActivity.class.getName();
        // Called before AppSession.guideId is read, because that id is the last part of the
        // preference key.
        AppSession.init(getApplicationContext());
        // The key mirrors the one used by GuideBrowserListActivity for the GUIDE source, e.g.
        // "KY_CURRENT_SUBJECT_<source>_com.velbevik.view.browse.GuideBrowserListActivity_<identifier>".
        // Falls back to 0 when nothing is stored.
        final int subjectId = settings.getInt("KY_CURRENT_SUBJECT_" + source + "_" + className + "_" + AppSession.guideId, 0);

        // Passes -1 and AddSource.GUIDE with the id; GUIDE matches the source used in the key.
        Navigator.openSubject(subjectId, -1, AddSource.GUIDE, true, GuideBrowserListPassTourActivity.this);

    }

    @Override
    protected final Fragment createFragment() {
        return new PassTourListFragment();
    }

	@Override
	protected final String getTrackingName() {
		return "Browse-pass-tour";
	}


}
