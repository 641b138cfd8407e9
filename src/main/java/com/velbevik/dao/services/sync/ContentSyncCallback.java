/*
 * Handles the OkHttp result of one journal media download started by ContentSync. It keeps the
 * share ids and the target path needed to retry. A 403 is treated as an expired link: the callback
 * asks the API for a fresh media URL and downloads once more through an inner callback that saves
 * a successful answer. Any other successful response is saved directly. Network failures are dropped without
 * action at both levels.
 */
package com.velbevik.dao.services.sync;

import android.content.Context;

import com.velbevik.database.Database;
import com.velbevik.guide.JournalQueries;
import com.velbevik.net.ApiClient;
import com.velbevik.net.Downloader;
import com.velbevik.offline.response.ApiResponse;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Callback for downloading journal media files
 */
final class ContentSyncCallback implements Callback {
    /**
     * journalShareId and entryShareId identify the media when fetchMediaUrl is called; dir plus
     * fileName give the local target path.
     */
    final int journalShareId;
    final int entryShareId;
    final Context context;
    final String dir;
    final String fileName;
    final Database db;

    ContentSyncCallback(int journalShareId, int entryShareId, Context context, String dir, String fileName, Database db) {
        this.journalShareId = journalShareId;
        this.entryShareId = entryShareId;
        this.context = context;
        this.dir = dir;
        this.fileName = fileName;
        this.db = db;
    }

    /**
     * Callback when a content request returns
     * @param call OkHttp call
     * @param response HTTP response
     */
    @Override
    public final void onResponse(Call call, Response response) throws IOException {
        // A 403 is handled as an expired link instead of being saved as file content.
        if (response.code() == 403) {
            response.close();
            // the link has expired, get a fresh link and attempt to reload the file
            ApiResponse apiResponse = ApiClient.fetchMediaUrl(this.journalShareId, this.entryShareId, this.context);
            // The retry happens only when the API returns a result; otherwise nothing is saved for
            // this file.
            if (ApiResponse.hasResult(apiResponse)) {
                // The retry callback has no 403 handling of its own, so each file gets at most one
                // URL refresh.
                Downloader.download((String) apiResponse.data, this.dir + this.fileName, this.context, new Callback() {
                    @Override
                    public final void onFailure(Call retryCall, IOException exception) {
                    }

                    @Override
                    public final void onResponse(Call retryCall, Response retryResponse) throws IOException {
                        if (!retryResponse.isSuccessful()) {
                            retryResponse.close();
                            return;
                        }
                        // The retry response is saved under the original file name, through the
                        // same database reference as the first attempt.
                        JournalQueries.saveMedia(ContentSyncCallback.this.fileName, retryResponse.body(), ContentSyncCallback.this.db);
                    }
                });
            }
            // Returning here keeps the 403 body from being saved as media.
            return;
        }

        if (!response.isSuccessful()) {
            response.close();
            return;
        }
        // store the downloaded file and update the db
        JournalQueries.saveMedia(this.fileName, response.body(), this.db);
    }

    /**
     * Failures are not logged or recorded.
     */
    @Override
    public final void onFailure(Call call, IOException exception) {
    }
}
