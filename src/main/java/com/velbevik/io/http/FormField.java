package com.velbevik.io.http;

import okhttp3.MultipartBody;

/**
 * One multipart form field of a request sent with ApiClient.post.
 */
public final class FormField {

    public final MultipartBody.Part part;

    public FormField(MultipartBody.Part part) {
        this.part = part;
    }
}
