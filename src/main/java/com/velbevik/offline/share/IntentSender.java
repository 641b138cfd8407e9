package com.velbevik.offline.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.velbevik.database.PictureStore;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;

import java.io.File;

/**
 * Builds share intents and hands them to the system chooser.
 */
public final class IntentSender {

    private IntentSender() {
    }

    /**
     * A share intent carrying the image file at path.
     */
    public static Intent create(String path, Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, CursorUtils.getUriForFile(context, new File(path)));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * Shares a stored picture, given its file name.
     */
    public static void send(Activity activity, String fileName) {
        send(create(PictureStore.getPath(fileName, activity), activity), activity);
    }

    /**
     * Shares plain text.
     */
    public static void share(Activity activity, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        send(intent, activity);
    }

    /**
     * Does nothing for a null intent or an activity that is gone.
     */
    public static void send(Intent intent, Activity activity) {
        if (intent == null || activity == null || activity.isFinishing()) {
            return;
        }
        try {
            activity.startActivity(Intent.createChooser(intent, null));
        } catch (ActivityNotFoundException e) {
            ErrorLogger.log(e, false);
        }
    }

    /**
     * Does nothing for a null intent or a fragment no longer attached.
     */
    public static void send(Fragment fragment, Intent intent) {
        if (intent == null || fragment == null || !fragment.isAdded()) {
            return;
        }
        try {
            fragment.startActivity(Intent.createChooser(intent, null));
        } catch (ActivityNotFoundException e) {
            ErrorLogger.log(e, false);
        }
    }
}
