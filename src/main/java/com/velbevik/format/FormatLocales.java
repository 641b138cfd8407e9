package com.velbevik.format;

import android.net.Uri;

import java.util.Locale;

/**
 * The locale used to format machine-read text (URLs, keys, file names), and the addresses of
 * guide pictures and graphics.
 */
public final class FormatLocales {

    /** Fixed, so numbers in URLs and keys always use ASCII digits and a '.' separator. */
    public static final Locale locale = Locale.US;

    private static final String PICTURES_URL = "https://files.example/pictures/";
    private static final String ACCOMMODATION_LOGOS_URL = "https://cdn.travelguide.example/assets/images/manage/accommodation-logos/";

    private FormatLocales() {
    }

    /**
     * The path of a picture, given its id and image file name, below a pictures base URL.
     */
    public static String picturePath(int pictureId, String fileName) {
        return pictureId + "/" + Uri.encode(fileName);
    }

    /**
     * The full URL of a picture, given its id and image file name.
     */
    public static String localizedName(int pictureId, String fileName) {
        return PICTURES_URL + picturePath(pictureId, fileName);
    }

    /**
     * The path of a guide graphic below the graphics base URL.
     */
    public static String graphicPath(String name) {
        return Uri.encode(name);
    }

    /**
     * The URL of an accommodation's logo.
     */
    public static String resolveUrl(String logoName) {
        return ACCOMMODATION_LOGOS_URL + Uri.encode(logoName.toLowerCase(locale)) + ".png";
    }
}
