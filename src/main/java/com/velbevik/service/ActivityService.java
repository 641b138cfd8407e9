package com.velbevik.service;

import android.content.Context;

import com.velbevik.api.AuthHeader;
import com.velbevik.api.AuthToken;
import com.velbevik.config.ApiEndpoints;
import com.velbevik.net.ApiClient;
import com.velbevik.offline.response.ApiResponse;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Server calls on the user's voyages and the activities in them. Every call is synchronous and
 * must run off the main thread.
 */
public final class ActivityService {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private ActivityService() {
    }

    /**
     * The user's voyages: a signed-in account's call carries its token, so the server answers that account's.
     */
    public static ApiResponse<String> getResponse(Context context) {
        Request.Builder request = new Request.Builder().url(ApiEndpoints.baseUrl + "/voyages").get();
        if (!AuthToken.getToken(context).isEmpty()) {
            request.header("Authorization", AuthHeader.create(context));
        }
        return ApiClient.execute(request.build());
    }

    /**
     * One voyage. With a timestamp of 0 or more the server may answer with only what changed
     * since then (206); -1 asks for the whole voyage.
     */
    public static ApiResponse<String> fetchVoyage(int voyageId, long timestamp, Context context) {
        String url = ApiEndpoints.baseUrl + "/voyages/" + voyageId;
        if (timestamp >= 0) {
            url += "?updated_since=" + timestamp;
        }
        return ApiClient.execute(new Request.Builder().url(url).get().build());
    }

    public static ApiResponse<String> deleteTrip(int voyageId, Context context) {
        Request.Builder request = new Request.Builder().url(ApiEndpoints.baseUrl + "/voyages/" + voyageId).delete();
        if (!AuthToken.getToken(context).isEmpty()) {
            request.header("Authorization", AuthHeader.create(context));
        }
        return ApiClient.execute(request.build());
    }

    public static ApiResponse<String> createActivity(JSONObject activity, Context context) {
        return ApiClient.execute(new Request.Builder().url(ApiEndpoints.baseUrl + "/activities")
                .header("Authorization", AuthHeader.create(context))
                .post(RequestBody.create(JSON, activity.toString())).build());
    }

    public static ApiResponse<String> updateActivity(int voyageId, int activityId, JSONObject activity, Context context) {
        return ApiClient.execute(new Request.Builder().url(activityUrl(voyageId, activityId))
                .header("Authorization", AuthHeader.create(context))
                .put(RequestBody.create(JSON, activity.toString())).build());
    }

    /**
     * Returns the voyage as the server has it after the deletion, or null when the deletion
     * failed.
     */
    public static JSONObject deleteActivity(int voyageId, int activityId, Context context) throws JSONException {
        ApiResponse<String> response = ApiClient.execute(new Request.Builder().url(activityUrl(voyageId, activityId))
                .header("Authorization", AuthHeader.create(context)).delete().build());
        if (!response.isSuccess()) {
            return null;
        }
        return new JSONObject(response.data == null || response.data.isEmpty() ? "{}" : response.data);
    }

    private static String activityUrl(int voyageId, int activityId) {
        return ApiEndpoints.baseUrl + "/voyages/" + voyageId + "/activities/" + activityId;
    }
}
