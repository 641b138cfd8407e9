/*
 * Loads an ancillary URL for a key and an id and opens it as a web page.
 * TravelNavigator.onItemClick starts it for the book-your-hotel button, passing the row's
 * accommodationKey and its periodType as ancillaryId. compute queries AncillaryInfo, and onResult
 * opens the page only when the returned string is not blank.
 */
package com.velbevik.view.travel;

import com.velbevik.Navigator;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.AncillaryInfo;
import com.velbevik.async.BackgroundTask;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;

final class HotelPageTask extends BackgroundTask {
    final String key;
    final int ancillaryId;
    final BaseMtripActivity activity;
    final long startDateMillis;
    final long endDateMillis;
    final int periodIndex;

    HotelPageTask(String s, int i, BaseMtripActivity actiivity, long l, long l1, int j) {
        super();
        key = s;
        ancillaryId = i;
        activity = actiivity;
        startDateMillis = l;
        endDateMillis = l1;
        periodIndex = j;
    }

    @Override
    public void onResult(Object result) {
        String html = (String) result;
        if (!StringUtils.isBlank(html)) {
            // The page is opened with no title. A blank or null result opens nothing.
            Navigator.openWebPage(null, html, true, activity.getSupportFragmentManager());
        }
    }

    @Override
    public Object compute() throws Exception {
        String ancillaryUrl = AncillaryInfo.getAncillaryUrl(key, ancillaryId, DatabaseHelper.getInstance(activity.getApplicationContext()));
        return ancillaryUrl;
    }
}
