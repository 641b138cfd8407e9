package com.velbevik.tools;

import android.util.Base64;

/**
 * Text form of the encrypted payloads sent to the app's server (form fields and the dictionary
 * header): Base64 on one line.
 */
public final class ImageCallBack {

    private ImageCallBack() {
    }

    public static String encode(byte[] data) {
        return data == null ? "" : Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
