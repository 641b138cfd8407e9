package com.velbevik.urls;

import java.util.Locale;

/**
 * Where the journal pictures synced by a user can be read: under the media server, at the key the
 * journal sync uploads them to (user_pictures/<user>/journal/<file>, lowercased). The server is a
 * plain field so that a run or a test can point it at a server of its own.
 */
public final class PhotoUrls {
    public static String baseUrl = "https://cdn.guides.example";

    private PhotoUrls() {
    }

    public static String getPhotoUrl(int userId, String fileName) {
        if (fileName == null || fileName.isEmpty() || userId <= 0) {
            return null;
        }
        return baseUrl + "/" + ("user_pictures/" + userId + "/journal/" + fileName).toLowerCase(Locale.ROOT);
    }
}
