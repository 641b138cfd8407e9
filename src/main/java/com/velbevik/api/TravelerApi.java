package com.velbevik.api;

import android.content.Context;

import com.velbevik.config.ApiEndpoints;
import com.velbevik.net.ApiClient;
import com.velbevik.offline.response.ApiResponse;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;

import org.json.JSONObject;

import okhttp3.Request;

/**
 * The traveller web pages of the main trip, as urls signed by the app's server. Runs on the calling
 * thread. A successful answer carries the url in data; any other keeps the server's code.
 */
public final class TravelerApi {

    private TravelerApi() {
    }

    public static ApiResponse<String> requestTravellersOverviewUrl(Context context) {
        return requestUrl("/v1/travelers/other_travellers_overview", context);
    }

    public static ApiResponse<String> requestTourLeaderUrl(Context context) {
        return requestUrl("/v1/travelers/tour_leader", context);
    }

    /**
     * GETs the path with the account's Authorization header and reads "url" from the JSON answer.
     */
    static ApiResponse<String> requestUrl(String path, Context context) {
        return requestField(path, "url", context);
    }

    static ApiResponse<String> requestField(String path, String field, Context context) {
        ApiResponse<String> response = ApiClient.execute(new Request.Builder()
                .url(ApiEndpoints.baseUrl + path)
                .header("Authorization", AuthHeader.create(context))
                .get().build());
        if (response.isSuccess() && !StringUtils.isEmpty(response.data)) {
            try {
                response.data = new JSONObject(response.data).optString(field, null);
            } catch (Exception e) {
                ErrorLogger.log(e, false);
                response.data = null;
            }
        }
        return response;
    }
}
