package com.velbevik.net;

import android.content.Context;

import com.velbevik.config.ApiEndpoints;
import com.velbevik.tools.ErrorLogger;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSink;
import okio.Okio;

/**
 * Downloads of files and plain text over HTTP.
 */
public final class Downloader {

    private Downloader() {
    }

    /**
     * Starts an asynchronous download of url into the file at path. A successful (2xx) answer is
     * written to the file first; callback, when given, then receives the answer, whose body reads
     * the saved file back. Other answers reach callback unchanged and leave no file.
     */
    public static void download(String url, final String path, Context context, final Callback callback) {
        ApiClient.CLIENT.newCall(new Request.Builder().url(url).get().build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    callback.onFailure(call, e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (response.isSuccessful()) {
                        ResponseBody downloaded = response.body();
                        File file = save(downloaded, path);
                        downloaded.close();
                        response = response.newBuilder()
                                .body(ResponseBody.create(downloaded.contentType(), file.length(),
                                        Okio.buffer(Okio.source(file))))
                                .build();
                    }
                } catch (IOException e) {
                    response.close();
                    onFailure(call, e);
                    return;
                }
                if (callback != null) {
                    callback.onResponse(call, response);
                } else {
                    response.close();
                }
            }
        });
    }

    /**
     * Downloads url into the file at path on the calling thread. Failures are logged.
     */
    public static void download(String url, String path, Context context) {
        try (Response response = ApiClient.CLIENT.newCall(new Request.Builder().url(url).get().build()).execute()) {
            if (response.isSuccessful()) {
                save(response.body(), path);
            }
        } catch (IOException e) {
            ErrorLogger.log(e, false);
        }
    }

    /**
     * Fetches url on the calling thread and returns the body of a successful answer, or null.
     */
    public static String download(String url, Context context) {
        try (Response response = ApiClient.CLIENT.newCall(new Request.Builder().url(url).get().build()).execute()) {
            if (response.isSuccessful() && response.body() != null) {
                return response.body().string();
            }
        } catch (IOException e) {
            ErrorLogger.log(e, false);
        }
        return null;
    }

    /**
     * Asks the app's server for a short form of link, on the calling thread. The link itself is
     * returned when the server gives no short form.
     */
    public static String shortenUrl(String link) {
        try {
            String shortLink = download(ApiEndpoints.baseUrl + "/shorten?url=" + URLEncoder.encode(link, "UTF-8"), null);
            if (shortLink != null && !shortLink.trim().isEmpty()) {
                return shortLink.trim();
            }
        } catch (IOException e) {
            ErrorLogger.log(e, false);
        }
        return link;
    }

    /**
     * Writes the body to a temporary file next to path, then moves it into place, so a broken
     * download never leaves a partial file under the final name.
     */
    private static File save(ResponseBody body, String path) throws IOException {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        File tmp = new File(path + ".part");
        try (BufferedSink sink = Okio.buffer(Okio.sink(tmp))) {
            sink.writeAll(body.source());
        }
        if (!tmp.renameTo(file)) {
            tmp.delete();
            throw new IOException("Cannot move download to " + path);
        }
        return file;
    }
}
