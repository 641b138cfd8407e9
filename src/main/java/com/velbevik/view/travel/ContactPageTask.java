/*
 * Fetches the web address of the article with id -1 as a background task and shows it in a web
 * dialog once the result is back, provided the activity is not finishing.
 */
package com.velbevik.view.travel;

import com.velbevik.view.BaseMtripActivity;

import com.velbevik.async.BackgroundTask;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.ArticleInfo;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.web.WebDialogOpener;

public final class ContactPageTask extends BackgroundTask {
	private final BaseMtripActivity guideActivity;

	public ContactPageTask(BaseMtripActivity guideActivity) {
		super();
		this.guideActivity = guideActivity;
	}

	@Override
	public final void onResult(Object result1) {
		final String contactWebAddress = (String)result1;
		// Nothing is shown when there is no such article, because compute then returns null, or
		// when its address is empty.
		if (!guideActivity.isFinishing() && !StringUtils.isEmpty(contactWebAddress)) {
			WebDialogOpener.show("", contactWebAddress, "", guideActivity.getSupportFragmentManager());
		}
	}

	@Override
	public final Object compute() throws Exception {
		String result = null;
		final ArticleInfo homeArticle = ArticleInfo.findById(-1, DatabaseHelper.getInstance(guideActivity.getApplicationContext()));
		if (homeArticle != null) {
			result = homeArticle.webAddress;
		}
		return result;
	}
}
