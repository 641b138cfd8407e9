/*
 * Looks up the booking page link off the screen: compute reads the "booking_page" group ancillary
 * from the database, and onResult opens its URL in a web page, or the default URL when no usable
 * one is stored.
 */
package com.velbevik.view.travel;

import com.velbevik.async.BackgroundTask;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.dao.model.AncillaryItem;
import com.velbevik.guide.AncillaryInfo;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.web.WebNavigator;

public final class BookingPageTask extends BackgroundTask {
	private final BaseMtripActivity activity;

	public BookingPageTask(BaseMtripActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void onResult(Object result1) {
		AncillaryItem bookingAncillary;
		final BaseMtripActivity activity1 = this.activity;
		if (!activity1.isFinishing()) {
			bookingAncillary = (AncillaryItem) result1;
			// Example: a null result and an item whose url is empty both lead to
			// WebNavigator.getDefaultUrl(). The title is the default title either way.
			WebNavigator.show(bookingAncillary != null && !StringUtils.isEmpty(bookingAncillary.url) ?bookingAncillary.url :WebNavigator.getDefaultUrl()
					,WebNavigator.getDefaultTitle(activity.getApplicationContext()), false, activity.getSupportFragmentManager());
		}
	}

	@Override
	public final Object compute() throws Exception {
		AncillaryItem bookingAncillary;
		if (activity == null) {
			bookingAncillary = null;
		} else {
			bookingAncillary = AncillaryInfo.getGroupAncillary("booking_page", false,
					DatabaseHelper.getInstance(activity.getApplicationContext()));
		}
		return bookingAncillary;
	}
}
