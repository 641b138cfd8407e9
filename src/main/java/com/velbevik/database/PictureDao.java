package com.velbevik.database;

import android.content.Context;

import com.velbevik.guide.Picture;
import com.velbevik.tools.StringUtils;

/**
 * Checks on the stored pictures (ZPICTURE rows and their files).
 */
public final class PictureDao {
    private PictureDao() {
    }

    /** Whether the picture with this file name is stored: its row and its file are both there. */
    public static boolean hasPictures(String fileName, Context context) {
        return !StringUtils.isBlank(fileName)
                && Picture.existsByFileName(fileName, DatabaseHelper.getInstance(context))
                && PictureStore.exists(fileName, context);
    }
}
