/*
 * Resolves the offline state of the fixed "ghost_city" guide for one trip and then navigates to
 * it. TravelNavigator.onOrganizedTripClick runs it through TaskRunner. compute makes "ghost_city"
 * the main guide, refreshes AppSettings and asks OfflineManager for the download status with the
 * row's tripId. onResult hands the state's guide id to TravelNavigator.openItemByKey and starts
 * the download service when that guide is not complete. The constructor only copies the tapped
 * row's values and view id.
 */
package com.velbevik.view.travel;

import android.content.Context;

import com.velbevik.offline.OfflineManager;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.dao.model.OfflineState;
import com.velbevik.guide.GuideQueries;
import com.velbevik.async.BackgroundTask;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ErrorLogger;

final class GhostCityLookupTask extends BackgroundTask {
        final int tripId;
        final int itemId;
        final int periodIndex;
        final boolean hasIds;
        final int periodType;
        final String periodName;
        final GuideVoyageActivity activity;
        final Context context;
        final int viewId;

        GhostCityLookupTask(int i, int toFilter, int j, boolean flag, int k, String s, GuideVoyageActivity actiivity, Context context, int l) {
            super();
            tripId = i;
            itemId = toFilter;
            periodIndex = j;
            hasIds = flag;
            periodType = k;
            periodName = s;
            activity = actiivity;
            this.context = context;
            viewId = l;
        }

        /**
         * When compute yields no state, openItemByKey still runs with a null key and no download
         * starts. Any exception from navigation or from starting the download is logged through
         * ErrorLogger and not rethrown.
         */
        @Override
        public void onResult(Object obj) {
            String s = null;
            OfflineState state = (OfflineState) obj;
            try {
                if (activity.isFinishing()) {
                    return;
                }
                if (state != null) {
                    s = state.guideId;
                }
                TravelNavigator.openItemByKey(activity, s, viewId, tripId);
                if (state != null && !state.isComplete()) {
                    OfflineManager.startDownloadService(state.guideId, false, tripId, false, activity);
                }
            } catch (Exception exception) {
                ErrorLogger.log(exception, false);
            }
        }

        @Override
        public Object compute() throws Exception {
            // A negative tripId skips all database work and returns null, which onResult treats as
            // a missing state.
            if (tripId < 0) {
                return null;
            }
            DatabaseHelper db = DatabaseHelper.getInstance(activity.getApplicationContext());
            // The main guide is set to the fixed key before the state is computed.
            GuideQueries.setMainGuide("ghost_city", db);
            AppSettings.getInstance(context).refresh(context);
            OfflineState state = OfflineManager.computeDownloadStatus("ghost_city", false, tripId, false, false, context);
            return state;
        }
    }
