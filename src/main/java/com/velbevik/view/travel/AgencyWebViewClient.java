/*
 * Intercepts link taps inside the agency description WebView: links ending in .pdf go to the PDF
 * opener, and other links bring up a confirmation dialog instead of being loaded in place.
 */
package com.velbevik.view.travel;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velbevik.Navigator;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.view.BaseMainMtripActivity;
import com.runawaytrips.guides.alicante.R;

final class AgencyWebViewClient extends WebViewClient {
	private final GuideYourAgencyActivity activity;

	AgencyWebViewClient(GuideYourAgencyActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {
		try {
			// The test is on the raw string's ending, so a PDF address followed by a query or
			// fragment goes down the dialog path instead.
			if (url != null && url.endsWith(".pdf")) {
				Navigator.openPdf(url, activity);
				return true;
			}
			if (url != null) {
				final Uri uri = Uri.parse(url);

				if (uri != null) {
					final BaseMainMtripActivity activity1 = activity;
					// The dialog is given the url itself; returning true keeps the WebView from
					// navigating while the user decides.
					Navigator.showConfirmDialog(R.string.Link_will_be_opened_in_STRING__,activity1.getString(R.string.Cancel),
							activity1.getString(R.string.OK),
							activity1.getString(R.string.Link_will_be_opened_in_STRING__, "Browser"), url,
							activity1.getSupportFragmentManager());
					return true;
				}
			}
		} catch (final Exception e) {
			ErrorLogger.log(e, false);
		}
		// For a null url or a failure false is returned, so the WebView goes on to load the url itself.
		return false;
	}

}
