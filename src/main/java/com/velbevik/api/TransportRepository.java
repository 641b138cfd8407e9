package com.velbevik.api;

import android.content.Context;

import com.velbevik.config.ApiEndpoints;
import com.velbevik.net.ApiClient;
import com.velbevik.offline.response.ApiResponse;

import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Server calls on the transports (flights, cars, trains...) the user adds to a voyage. Every call
 * is synchronous and must run off the main thread. A voyage id of -1 means the current voyage,
 * which the server resolves itself.
 */
public final class TransportRepository {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private TransportRepository() {
    }

    public static ApiResponse<String> create(JSONObject transport, Context context) {
        return ApiClient.execute(new Request.Builder().url(ApiEndpoints.baseUrl + "/transports")
                .header("Authorization", AuthHeader.create(context))
                .post(RequestBody.create(JSON, transport.toString())).build());
    }

    public static ApiResponse<String> update(int voyageId, int transportId, JSONObject transport, Context context) {
        return ApiClient.execute(new Request.Builder().url(transportUrl(voyageId, transportId))
                .header("Authorization", AuthHeader.create(context))
                .put(RequestBody.create(JSON, transport.toString())).build());
    }

    /**
     * Returns the server's answer when the transport was deleted, or null when the deletion failed.
     */
    public static ApiResponse<String> delete(int voyageId, int transportId, Context context) {
        ApiResponse<String> response = ApiClient.execute(new Request.Builder().url(transportUrl(voyageId, transportId))
                .header("Authorization", AuthHeader.create(context)).delete().build());
        return response.isSuccess() ? response : null;
    }

    private static String transportUrl(int voyageId, int transportId) {
        return voyageId > 0
                ? ApiEndpoints.baseUrl + "/voyages/" + voyageId + "/transports/" + transportId
                : ApiEndpoints.baseUrl + "/transports/" + transportId;
    }
}
