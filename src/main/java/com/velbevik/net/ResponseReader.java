package com.velbevik.net;

import com.velbevik.tools.ErrorLogger;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Reads a server answer.
 */
public final class ResponseReader {

    private ResponseReader() {
    }

    /**
     * The body of a successful answer as text, or null when the call failed or has no body.
     */
    public static String readBody(Response response) {
        if (response == null) {
            return null;
        }
        try (ResponseBody body = response.body()) {
            return response.isSuccessful() && body != null ? body.string() : null;
        } catch (Exception e) {
            ErrorLogger.log(e, false);
            return null;
        }
    }
}
