package com.velbevik.net;

import android.content.Context;

import com.velbevik.config.ApiEndpoints;
import com.velbevik.io.http.FormField;
import com.velbevik.io.http.HeaderField;
import com.velbevik.offline.response.ApiResponse;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Calls to the app's server (ApiEndpoints.baseUrl). Every call runs synchronously, so it must be
 * made off the main thread. The answer's body is returned as a string in ApiResponse.data; a
 * connection failure gives code 505 and a timeout code 408.
 */
public final class ApiClient {

    static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build();

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private ApiClient() {
    }

    public static ApiResponse<String> fetchJournals(Context context) {
        return execute(new Request.Builder().url(ApiEndpoints.baseUrl + "/journals").get().build());
    }

    public static ApiResponse<String> fetchShare(int shareId, Context context) {
        return execute(new Request.Builder().url(ApiEndpoints.baseUrl + "/journals/shares/" + shareId).get().build());
    }

    public static ApiResponse<String> deleteShare(int shareId, Context context) {
        return execute(new Request.Builder().url(ApiEndpoints.baseUrl + "/journals/shares/" + shareId).delete().build());
    }

    public static ApiResponse<String> createJournal(JSONObject journal, Context context) {
        return execute(new Request.Builder().url(ApiEndpoints.baseUrl + "/journals")
                .post(RequestBody.create(JSON, journal.toString())).build());
    }

    public static ApiResponse<String> updateJournal(int journalId, JSONObject journal, Context context) {
        return execute(new Request.Builder().url(ApiEndpoints.baseUrl + "/journals/" + journalId)
                .put(RequestBody.create(JSON, journal.toString())).build());
    }

    /**
     * A fresh download URL for the media of a journal entry; the URL is the answer's body.
     */
    public static ApiResponse<String> fetchMediaUrl(int journalShareId, int entryShareId, Context context) {
        return execute(new Request.Builder()
                .url(ApiEndpoints.baseUrl + "/journals/" + journalShareId + "/entries/" + entryShareId + "/media_url")
                .get().build());
    }

    /**
     * A download URL for the file of a journal location (its type id and sort index); the URL is
     * the answer's body.
     */
    public static ApiResponse<String> fetchFile(int typeId, int sortIndex, Context context) {
        return execute(new Request.Builder()
                .url(ApiEndpoints.baseUrl + "/journals/files/" + typeId + "/" + sortIndex)
                .get().build());
    }

    /**
     * Posts one form field with one header. multipart sends the field as multipart/form-data;
     * otherwise the field's content is the request body.
     */
    public static ApiResponse<String> post(String url, boolean multipart, FormField field, HeaderField header, Context context) {
        RequestBody body = multipart
                ? new MultipartBody.Builder().setType(MultipartBody.FORM).addPart(field.part).build()
                : field.part.body();
        return execute(new Request.Builder().url(url).post(body).header(header.name, header.value).build());
    }

    /**
     * Runs the request and reads the whole answer as a string, whatever its status.
     */
    public static ApiResponse<String> execute(Request request) {
        ApiResponse<String> result = new ApiResponse<>();
        try (Response response = CLIENT.newCall(request).execute()) {
            result.code = response.code();
            ResponseBody body = response.body();
            result.data = body != null ? body.string() : null;
        } catch (InterruptedIOException e) {
            result.code = ApiResponse.TIMEOUT;
        } catch (IOException e) {
            result.code = ApiResponse.OFFLINE;
        }
        return result;
    }
}
