/*
 * Builds a share intent carrying a link to a point of interest and launches it. onPreExecute
 * checks connectivity and calls startLoading(143). doInBackground takes the id from params[0],
 * builds and shortens the link, and returns the intent, or null on failure. onPostExecute calls
 * stopLoading(143) and hands the intent to IntentSender. The activity is held weakly, and each
 * step does nothing once it is gone or finishing.
 */
package com.velbevik.async;

import android.content.Intent;
import android.os.AsyncTask;

import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.GuideQueries;
import com.velbevik.net.Downloader;
import com.velbevik.offline.share.IntentSender;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.view.BaseMtripActivity;
import com.runawaytrips.guides.alicante.R;

import java.lang.ref.WeakReference;

public final class EmailShareTask extends AsyncTask{

	private WeakReference<BaseMtripActivity> activityRef;

	@Override
	protected Object doInBackground(Object[] params) {
		return buildShareIntent(params);
	}

	@Override
	protected void onPostExecute(Object result) {
		Intent intent = (Intent) result;
		BaseMtripActivity activity = activityRef.get();
		if (activity == null || activity.isFinishing()) {
			return;
		}

		activity.hideProgress(143);
		IntentSender.send(intent, activity);
		super.onPostExecute(intent);
	}

	public EmailShareTask(BaseMtripActivity activity) {
		activityRef = new WeakReference<BaseMtripActivity>(activity);
	}

	private Intent buildShareIntent(Object... params) {
		try {
			BaseMtripActivity baseMtripActivity = activityRef.get();
			if (baseMtripActivity == null || baseMtripActivity.isFinishing()) {
				return null;
			}
			
			if (params != null && params.length > 0) {
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/html");
				Object poiOid = params[0];
				
				DatabaseHelper dbh = DatabaseHelper.getInstance(
						baseMtripActivity.getApplicationContext());

				i.setType("text/plain");
				// The id, the language of the configured locale and the selected SKU are joined
				// with slashes. For example, id 42, language es and SKU abc end the link in
				// /42/es/abc.
				String link = "https://guide.example/redirect_to_poi/" + poiOid + "/"
						+ AppPreferences.getLocale(baseMtripActivity.getApplicationContext()).getLanguage()
						+ "/" + GuideQueries.getSelectedSku(dbh);
				
				// The shortened form returned by Downloader.shortenUrl replaces the full link as
				// the intent text.
				link = Downloader.shortenUrl(link);
				i.putExtra(Intent.EXTRA_TEXT, link);
					
				return i;
			}
		} catch (Exception e) {
			ErrorLogger.log(e, false);
		}
		return null;
	}
	
	@Override
	protected void onPreExecute() {
		BaseMtripActivity activity = activityRef.get();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		
		// When checkConnectivity reports no connection, startLoading is not called.
		boolean online = activity.ensureConnected(R.string.You_are_not_connected_to_the_Internet);
		if (!online) {
			return;
		}
		activity.showProgress(143);
		super.onPreExecute();
	};
}
