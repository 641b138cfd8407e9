package com.velbevik.database;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.velbevik.guide.Picture;
import com.velbevik.offline.FileStorage;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.FileUtils;
import com.velbevik.tools.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The picture files of the POIs (the guide's and the user's own), kept by file name in the
 * pictures folder next to their ZPICTURE rows. Also copies picked or taken images to a given path
 * (journal media, expense receipts) and decodes images for display, scaled down to MAX_SIDE.
 */
public final class PictureStore {
    private static final int MAX_SIDE = 1024;

    private PictureStore() {
    }

    /** Where the picture with this file name is kept. */
    public static String getPath(String fileName, Context context) {
        return FileStorage.getInstance(context).picturesDir() + "/" + fileName;
    }

    public static boolean exists(String fileName, Context context) {
        return !StringUtils.isBlank(fileName) && new File(getPath(fileName, context)).exists();
    }

    public static boolean deleteFile(String fileName, Context context) {
        if (StringUtils.isBlank(fileName)) {
            return false;
        }
        File file = new File(getPath(fileName, context));
        return !file.exists() || file.delete();
    }

    /**
     * Copies the image behind uri to the picture's file and saves its ZPICTURE row (deleteOld drops
     * the old row of that file name first). updatePoiPicture then points each POI at its first
     * picture again. A null db means the app database. False when the file could not be written.
     */
    public static boolean saveFromUri(Uri uri, Picture picture, Context context, boolean updatePoiPicture, Database db, boolean deleteOld) {
        if (uri == null || picture == null || StringUtils.isBlank(picture.imageFileName)) {
            return false;
        }
        try {
            FileUtils.copyStreamToFile(context.getContentResolver().openInputStream(uri), getPath(picture.imageFileName, context), false);
            Database database = db != null ? db : DatabaseHelper.getInstance(context);
            Picture.save(picture, deleteOld, database);
            if (updatePoiPicture) {
                Picture.updatePoiPictureNames(database);
            }
            return true;
        } catch (Exception e) {
            ErrorLogger.log(e, false);
            return false;
        }
    }

    /** Copies the image behind uri to path (a journal picture, a receipt). */
    public static boolean saveFromUri(String path, Uri uri, Context context) {
        if (uri == null || StringUtils.isBlank(path)) {
            return false;
        }
        try {
            FileUtils.copyStreamToFile(context.getContentResolver().openInputStream(uri), path, false);
            return true;
        } catch (Exception e) {
            ErrorLogger.log(e, false);
            return false;
        }
    }

    /** Writes the bitmap as JPEG to file; false for a null bitmap or a failed write. */
    public static boolean saveBitmap(Bitmap bitmap, File file) {
        if (bitmap == null || file == null) {
            return false;
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory()) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            ErrorLogger.log(e, false);
            return false;
        }
    }

    /** The image behind uri, scaled down; null when it cannot be read. */
    public static Bitmap loadBitmapFromUri(Uri uri, Context context) {
        if (uri == null) {
            return null;
        }
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize(bounds);
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
            return null;
        }
    }

    /** The stored POI picture with this file name, scaled down; null when missing. */
    public static Bitmap loadBitmapFromFile(String fileName, Context context) {
        return decodeFile(getPath(fileName, context));
    }

    /** A journal picture (kept among the user's files), scaled down; null when missing. */
    public static Bitmap loadPicture(String fileName, Context context) {
        return StringUtils.isBlank(fileName) ? null : decodeFile(FileStorage.getInstance(context).getFilePath(fileName));
    }

    private static Bitmap decodeFile(String path) {
        if (path == null || !new File(path).exists()) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize(bounds);
        return BitmapFactory.decodeFile(path, options);
    }

    private static int sampleSize(BitmapFactory.Options bounds) {
        int sample = 1;
        while (bounds.outWidth / sample > MAX_SIDE || bounds.outHeight / sample > MAX_SIDE) {
            sample *= 2;
        }
        return sample;
    }
}
