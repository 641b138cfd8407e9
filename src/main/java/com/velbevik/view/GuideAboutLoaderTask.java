/*
 * Reads the about text from the database off the main thread, then, if the activity is still alive
 * and the text is not null, opens it in a WebViewDialog titled About, using the app files
 * directory's "files" folder as the base path.
 */
package com.velbevik.view;

import com.velbevik.async.BackgroundTask;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.ArticleInfo;
import com.velbevik.offline.FileStorage;
import com.velbevik.view.web.WebViewDialog;
import com.runawaytrips.guides.alicante.R;

final class GuideAboutLoaderTask extends BackgroundTask {
	final GuideIAMtripActivity activity;

	GuideAboutLoaderTask(GuideIAMtripActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onResult(Object data) {
		String text = (String) data;
		if(activity.isFinishing() || text == null) {
			return;
		}
		WebViewDialog.open(-1, activity.getString(R.string.About), "file://"
				+ FileStorage.getInstance(activity.getApplicationContext()).getRootPath() + "/files", false, text, false,
				-18, false, false, false, activity.getSupportFragmentManager());
	}

	@Override
	public Object compute() throws Exception {
		return ArticleInfo.getAboutHtml(DatabaseHelper.getInstance(activity.getApplicationContext()));
	}
}
