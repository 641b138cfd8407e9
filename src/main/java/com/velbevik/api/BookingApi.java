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
 * Server calls on the accommodations (hotel bookings) of the user's voyage. Every call is
 * synchronous and must run off the main thread.
 */
public final class BookingApi {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private BookingApi() {
    }

    /**
     * Adds a new accommodation to the current voyage.
     */
    public static ApiResponse<String> sendBooking(JSONObject booking, Context context) {
        return ApiClient.execute(new Request.Builder().url(ApiEndpoints.baseUrl + "/accommodations")
                .header("Authorization", AuthHeader.create(context))
                .post(RequestBody.create(JSON, booking.toString())).build());
    }

    /**
     * Updates the accommodation with this id.
     */
    public static ApiResponse<String> sendBooking(int accommodationId, JSONObject booking, Context context) {
        return ApiClient.execute(new Request.Builder().url(ApiEndpoints.baseUrl + "/accommodations/" + accommodationId)
                .header("Authorization", AuthHeader.create(context))
                .put(RequestBody.create(JSON, booking.toString())).build());
    }

    /**
     * Removes the accommodation from the voyage. Returns the server's answer, or null when the
     * deletion failed.
     */
    public static ApiResponse<String> delete(int accommodationId, Context context) {
        ApiResponse<String> response = ApiClient.execute(new Request.Builder()
                .url(ApiEndpoints.baseUrl + "/accommodations/" + accommodationId)
                .header("Authorization", AuthHeader.create(context)).delete().build());
        return response.isSuccess() ? response : null;
    }
}
