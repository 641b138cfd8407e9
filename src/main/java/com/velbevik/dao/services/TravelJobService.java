package com.velbevik.dao.services;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.VoyageQueries;
import com.velbevik.tools.ErrorLogger;

/**
 * Hourly job, with a connection, that starts the app sync while a voyage is upcoming and its
 * travel data is due for a refresh (VoyageQueries.getVoyageFlags). Loads and syncs that write the
 * travel data stop the job at work first, then cancel and schedule it again so that the next run
 * comes a full period later.
 */
public class TravelJobService extends JobService {

    private static final int JOB_ID = 1407;
    private static final long PERIOD_MILLIS = 60 * 60 * 1000L;

    private static TravelJobService running;
    private static JobParameters runningParams;

    public static void schedule(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) {
            return;
        }
        try {
            scheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(context, TravelJobService.class))
                    .setPeriodic(PERIOD_MILLIS)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .build());
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
    }

    public static void cancel(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler != null) {
            scheduler.cancel(JOB_ID);
        }
    }

    /**
     * Ends the run in progress, if any, without asking for a retry.
     */
    public static synchronized void stopAll() {
        if (running != null) {
            running.jobFinished(runningParams, false);
        }
        running = null;
        runningParams = null;
    }

    private static synchronized boolean isCurrent(JobParameters params) {
        return running != null && runningParams == params;
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        synchronized (TravelJobService.class) {
            running = this;
            runningParams = params;
        }
        final Context context = getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean[] flags = VoyageQueries.getVoyageFlags(DatabaseHelper.getInstance(context));
                    if (flags != null && flags[1] && flags[2] && isCurrent(params)) {
                        AppSyncIntentService.start(context, true);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e, false);
                }
                synchronized (TravelJobService.class) {
                    if (isCurrent(params)) {
                        stopAll();
                    }
                }
            }
        }, "TravelJobService").start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        synchronized (TravelJobService.class) {
            if (runningParams == params) {
                running = null;
                runningParams = null;
            }
        }
        return false;
    }
}
