package com.velbevik.media;

import android.content.Context;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import com.velbevik.tools.ErrorLogger;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the EXIF data of a picked picture: the tags, and when it was taken.
 */
public final class ExifUtils {
    private ExifUtils() {
    }

    /** The EXIF data of the picture behind uri; null when it cannot be read. */
    public static ExifInterface read(Uri uri, Context context) {
        if (uri == null) {
            return null;
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return in == null ? null : new ExifInterface(in);
        } catch (Exception e) {
            ErrorLogger.log(e, false);
            return null;
        }
    }

    /** When the picture was taken (the original date, else the file's), in local time; null when unknown. */
    public static Date getDate(ExifInterface exif) {
        if (exif == null) {
            return null;
        }
        String value = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
        if (value == null) {
            value = exif.getAttribute(ExifInterface.TAG_DATETIME);
        }
        if (value == null) {
            return null;
        }
        try {
            return new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(value.trim());
        } catch (ParseException e) {
            return null;
        }
    }
}
