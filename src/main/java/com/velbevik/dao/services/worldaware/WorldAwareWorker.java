package com.velbevik.dao.services.worldaware;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;

import com.velbevik.dao.services.location.LocationWorker;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.ErrorLogger;

/**
 * Background job that tells the risk-alert provider (WorldAware) where the signed-in traveller is,
 * every hour with a connection, so that the real-time risk alerts for that place reach the device.
 */
public class WorldAwareWorker extends JobService {

    private static final int JOB_ID = 1409;
    private static final long PERIOD_MILLIS = 60 * 60 * 1000L;

    /**
     * Called once the voyages were synced: the database is open, and its context is the app's.
     */
    public static void schedule() {
        LocationWorker.schedule(JOB_ID, PERIOD_MILLIS, WorldAwareWorker.class, DatabaseHelper.getInstance(null).context);
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        final Context context = getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (AppPreferences.getAccountShareId(context) > 0) {
                        LocationWorker.sendPosition("/v1/travelers/risk_location", -1, context);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e, false);
                }
                jobFinished(params, false);
            }
        }, "WorldAwareWorker").start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
