package com.velbevik.image;

import android.content.Context;

import com.velbevik.format.FormatLocales;

import java.io.File;

/**
 * Where an image the app keeps locally can be downloaded from.
 */
public final class ImageResolver {

    private static final String UPDATE_URL = "https://update.guides.example/";

    private ImageResolver() {
    }

    /**
     * The URL of the image named by path (a local path or a bare file name) in the given folder of
     * the update server. A URL is returned unchanged and an empty path gives an empty string.
     */
    public static String resolve(String path, String folder, Context context) {
        if (path == null || path.isEmpty()) {
            return "";
        }
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        return UPDATE_URL + folder + "/" + FormatLocales.graphicPath(new File(path).getName());
    }
}
