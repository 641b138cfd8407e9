package com.velbevik.api;

import android.content.Context;

import com.velbevik.config.ApiEndpoints;
import com.velbevik.net.ApiClient;
import com.velbevik.offline.response.ApiResponse;

import okhttp3.Request;

/**
 * The user's travel documents on the app's server. Runs on the calling thread.
 */
public final class DocumentApi {

    private DocumentApi() {
    }

    /** A download URL for the document's file; the URL is the answer's body. */
    public static ApiResponse<String> downloadDocument(int documentId, Context context) {
        return ApiClient.execute(new Request.Builder()
                .url(ApiEndpoints.baseUrl + "/documents/" + documentId + "/download")
                .header("Authorization", AuthHeader.create(context))
                .get().build());
    }

    /** Deletes a document of a voyage (storageId); 404 means it is gone already. */
    public static ApiResponse<String> deleteDocument(int storageId, int documentId, Context context) {
        return ApiClient.execute(new Request.Builder()
                .url(ApiEndpoints.baseUrl + "/voyages/" + storageId + "/documents/" + documentId)
                .header("Authorization", AuthHeader.create(context))
                .delete().build());
    }
}
