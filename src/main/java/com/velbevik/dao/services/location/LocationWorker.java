/*
 * Schedules a periodic JobScheduler job and, on each run, posts the device's last known position
 * to the server while the main voyage allows travellers tracking. onStartJob does its work on a
 * separate thread, then calls jobFinished. sendPosition and the four-argument schedule are public
 * and shared, so another job can reuse them with its own id, period and path.
 */
package com.velbevik.dao.services.location;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.location.Location;

import com.velbevik.api.AuthHeader;
import com.velbevik.config.ApiEndpoints;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.VoyageQueries;
import com.velbevik.itinerary.model.ItineraryDay;
import com.velbevik.net.ApiClient;
import com.velbevik.offline.response.ApiResponse;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.PermissionUtils;

import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Background job that, while the main voyage lets its tour leader track the travellers, sends the
 * device's last known position every 15 minutes (with a connection). Without such a voyage the job
 * cancels itself.
 */
public class LocationWorker extends JobService {

    /**
     * Used both to schedule and to cancel this job, so it must differ from the ids of other jobs
     * scheduled through the shared schedule method, such as 1409.
     */
    private static final int JOB_ID = 1408;
    /**
     * 15 × 60 × 1000 = 900,000 ms, the shortest period JobScheduler accepts for a periodic job.
     */
    private static final long PERIOD_MILLIS = 15 * 60 * 1000L;
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public static void schedule(Context context) {
        schedule(JOB_ID, PERIOD_MILLIS, LocationWorker.class, context);
    }

    public static void schedule(int jobId, long periodMillis, Class<? extends JobService> service, Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Without a scheduler, nothing is scheduled and no error is reported.
        if (scheduler == null) {
            return;
        }
        try {
            // Scheduling again with the same id replaces the pending job. Because setPersisted is
            // false, the job does not survive a reboot until schedule is called again.
            scheduler.schedule(new JobInfo.Builder(jobId, new ComponentName(context, service))
                    .setPeriodic(periodMillis)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(false)
                    .build());
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
    }

    /**
     * POSTs the last known position, with the voyage id when positive, to the path; false when
     * there is no permission or no position, or the server refused it.
     */
    public static boolean sendPosition(String path, int voyageId, Context context) {
        if (!PermissionUtils.hasPermission(context)) {
            return false;
        }
        Location location = LocationService.lastKnown(context);
        if (location == null) {
            return false;
        }
        try {
            JSONObject body = new JSONObject();
            body.put("latitude", location.getLatitude());
            body.put("longitude", location.getLongitude());
            body.put("accuracy", location.getAccuracy());
            // Location time is epoch milliseconds and is sent as seconds: 1,700,000,000,123
            // becomes 1,700,000,000.
            body.put("recorded_at", location.getTime() / 1000L);
            if (voyageId > 0) {
                body.put("voyage_id", voyageId);
            }
            return ApiResponse.isSuccess(ApiClient.execute(new Request.Builder()
                    .url(ApiEndpoints.baseUrl + path)
                    .header("Authorization", AuthHeader.create(context))
                    .post(RequestBody.create(JSON, body.toString()))
                    .build()));
        } catch (Exception e) {
            ErrorLogger.log(e, false);
            return false;
        }
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        final Context context = getApplicationContext();
        // JobService callbacks run on the main thread, so the database query and the network call
        // run here instead.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ItineraryDay voyage = VoyageQueries.getMainVoyageDetails(false, false, DatabaseHelper.getInstance(context));
                    // The cancel stops later runs until schedule is called again.
                    if (voyage == null || !voyage.allowTravellersTracking) {
                        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                        if (scheduler != null) {
                            scheduler.cancel(JOB_ID);
                        }
                    } else {
                        sendPosition("/v1/travelers/positions", voyage.voyageId, context);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e, false);
                }
                // Reached even after an exception, so the job is always released. False asks for
                // no retry, and the periodic run still comes back next period.
                jobFinished(params, false);
            }
        }, "LocationWorker").start();
        // True keeps the job held until jobFinished is called from the thread.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // A run stopped by the system is not retried.
        return false;
    }
}
