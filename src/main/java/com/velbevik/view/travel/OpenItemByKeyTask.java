/*
 * Clears the saved scroll state for a guide key and then routes to the screen that matches the
 * tapped view. TravelNavigator.openItemByKey creates it. compute runs
 * TravelNavigator.clearScrollState, which applies the guide activation and returns true. Given
 * that true, onResult logs a "view_item" analytics event, clears AppSession, and then opens one of
 * three things according to viewId: the guide, the travelers-only message or the trip.
 */
package com.velbevik.view.travel;

import android.app.Activity;
import android.content.Context;

import com.velbevik.Navigator;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.async.BackgroundTask;
import com.velbevik.tools.EventAnalytics;
import com.velbevik.tools.AnalyticsParams;
import com.velbevik.tools.AppSession;
import com.velbevik.view.BaseMainMtripActivity;
import com.velbevik.view.guide.GuideActivity;
import com.runawaytrips.guides.alicante.R;

final class OpenItemByKeyTask extends BackgroundTask {

    final String key;

    OpenItemByKeyTask(String s, BaseMainMtripActivity baseMtripActivity, int i, int toFilter) {
        super();
        key = s;
        host = baseMtripActivity;
        viewId = i;
        tripId = toFilter;
    }

    final BaseMainMtripActivity host;

    final int viewId;

    final int tripId;

    @Override
    public Object compute() throws Exception {
        return TravelNavigator.clearScrollState(key, DatabaseHelper.getInstance(host.getApplicationContext()));
    }

    @Override
    public void onResult(Object obj) {
        Boolean b = (Boolean) obj;
        // Navigation needs a live host and a TRUE result from compute.
        if ((host != null) && (!host.isFinishing()) && (b != null) && (b.booleanValue())) {
            Context applicationcontext = host.getApplicationContext();
            // Each branch logs its event before AppSession.clearSession and navigates last. Any
            // other viewId does nothing.
            switch (viewId) {
                case R.id.guideRL:
                    EventAnalytics.logEvent(applicationcontext, "view_item", (new AnalyticsParams()).put("item_id", key).put("item_name", key).put("item_category", "destination").bundle);
                    AppSession.clearSession(applicationcontext);
                    Navigator.openActivity(GuideActivity.class, true, host);
                    break;
                case R.id.mapRL:
                    EventAnalytics.logEvent(applicationcontext, "view_item", (new AnalyticsParams()).put("item_id", key).put("item_name", key).put("item_category", "map").bundle);
                    AppSession.clearSession(applicationcontext);
                    TravelNavigator.showTravelersOnlyMessage((Activity) host);
                    break;
                case R.id.myTripRL:
                case R.id.trip_container_o_trips_2:
                    // The trip views report the numeric tripId as item_id with the fixed name
                    // "main". The guide and map branches report the key as both id and name.
                    EventAnalytics.logEvent(applicationcontext, "view_item", (new AnalyticsParams()).put("item_id", tripId).put("item_name", "main").put("item_category", "itinerary").bundle);
                    AppSession.clearSession(applicationcontext);
                    Navigator.openTrip((Context) host);
                    break;
                default:
                    break;
            }
        }
    }
}
