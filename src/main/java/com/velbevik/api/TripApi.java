package com.velbevik.api;

import android.content.Context;
import android.net.Uri;

import com.velbevik.config.ApiEndpoints;
import com.velbevik.net.ApiClient;
import com.velbevik.offline.response.ApiResponse;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;

import org.json.JSONArray;

import okhttp3.Request;

/**
 * The trips other users shared for a guide, and the user's own saved itineraries, from the app's
 * server. Runs on the calling thread.
 */
public final class TripApi {

    private TripApi() {
    }

    /** The guide's shared trips as a JSON array, or null when the call or its answer fails. */
    public static JSONArray getTripList(String guideShareId, Context context) {
        return getList(ApiEndpoints.baseUrl + "/guides/" + Uri.encode(guideShareId) + "/trips", context);
    }

    /** The itineraries the signed-in user saved online for a guide (TripSync.saveItinerary), as getTripList answers. */
    public static JSONArray getUserTripList(String guideSku, Context context) {
        return getList(ApiEndpoints.baseUrl + "/user_itineraries?guide_sku=" + Uri.encode(guideSku), context);
    }

    private static JSONArray getList(String url, Context context) {
        ApiResponse<String> response = ApiClient.execute(new Request.Builder()
                .url(url)
                .header("Authorization", AuthHeader.create(context))
                .get().build());
        if (!response.isSuccess() || StringUtils.isEmpty(response.data)) {
            return null;
        }
        try {
            return new JSONArray(response.data);
        } catch (Exception e) {
            ErrorLogger.log(e, false);
            return null;
        }
    }
}
