package com.velbevik.offline.response;

import java.net.HttpURLConnection;

/**
 * The outcome of a server call: a status code and the payload. Codes are HTTP statuses, or the
 * app's own: 505 when there is no connection, 408 when the call timed out, 499 when it was
 * cancelled. A new response has code 0, which counts as no success.
 */
public class ApiResponse<T> {

    public static final int OFFLINE = 505;
    public static final int TIMEOUT = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
    public static final int CANCELLED = 499;

    public int code;
    public T data;

    public ApiResponse() {
    }

    public ApiResponse(int code) {
        this.code = code;
    }

    public ApiResponse(int code, T data) {
        this.code = code;
        this.data = data;
    }

    public static boolean isSuccess(ApiResponse<?> response) {
        return response != null && response.isSuccess();
    }

    public static boolean isGone(ApiResponse<?> response) {
        return response != null && response.code == HttpURLConnection.HTTP_GONE;
    }

    public static boolean hasResult(ApiResponse<?> response) {
        return isSuccess(response) && response.data != null;
    }

    public boolean isSuccess() {
        return code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_CREATED
                || code == HttpURLConnection.HTTP_NO_CONTENT || code == HttpURLConnection.HTTP_PARTIAL;
    }

    /** A full answer, as opposed to a partial one (206). */
    public boolean isComplete() {
        return code == HttpURLConnection.HTTP_OK;
    }

    public boolean hasStatus(int status) {
        return code == status;
    }

    public boolean isOffline() {
        return code == OFFLINE;
    }

    public boolean isTimeout() {
        return code == TIMEOUT;
    }

    public boolean isNetworkError() {
        return isOffline() || isTimeout();
    }

    public boolean isServerError() {
        return code >= HttpURLConnection.HTTP_INTERNAL_ERROR && code < 600 && !isOffline();
    }

    public boolean isCancelled() {
        return code == CANCELLED;
    }

    /** The credentials were refused. */
    public boolean isEmailInvalid() {
        return code == HttpURLConnection.HTTP_UNAUTHORIZED;
    }

    /** No account has this email address. */
    public boolean isEmailIncorrect() {
        return code == HttpURLConnection.HTTP_NOT_FOUND;
    }

    /** A link or token that is no longer valid. */
    public boolean isExpired() {
        return code == HttpURLConnection.HTTP_GONE;
    }

    public ApiResponse<Object> asObjectResponse() {
        return new ApiResponse<Object>(code, data);
    }
}
