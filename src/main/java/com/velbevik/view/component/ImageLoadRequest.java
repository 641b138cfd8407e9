/*
 * Loads one image into a view in two steps driven by BackgroundTask. compute builds a Glide
 * signature from the file's directory, name and modification time. onResult then passes that
 * signature to ImageLoader.loadInto, unless the view belongs to an activity that is finishing.
 * Because the time is part of the key, replacing the file on disk yields a new signature, and
 * Glide does not reuse the old cached bitmap.
 */
package com.velbevik.view.component;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Priority;
import com.bumptech.glide.signature.ObjectKey;
import com.velbevik.async.BackgroundTask;

import java.io.File;

final class ImageLoadRequest extends BackgroundTask {

    final String baseDir;
    final String fileName;
    final File file;
    final ImageView view;
    final Priority priority;
    final String url;
    final Context context;
    final String blurKey;

    ImageLoadRequest(String baseDir, String fileName, File file, ImageView view, Priority priority, String url, Context context) {
        this.baseDir = baseDir;
        this.fileName = fileName;
        this.file = file;
        this.view = view;
        this.priority = priority;
        this.url = url;
        // blurKey is always null from this constructor, so requests built here never carry a blur
        // key into loadInto.
        this.blurKey = null;
        this.context = context;
    }

    @Override
    public void onResult(Object o) {
        ObjectKey signatureKey = (ObjectKey) o;
        // Skips the load only when the view's context is an activity that is finishing. Any other
        // context passes both tests and loads.
        if((!(view.getContext() instanceof FragmentActivity) || !((FragmentActivity) view.getContext()).isFinishing()) && (!(view.getContext() instanceof Activity) || !((Activity)view.getContext()).isFinishing())) {
            ImageLoader.loadInto(view, priority, file, baseDir, fileName, url, null, signatureKey, blurKey, context);
        }
    }

    // The signature changes whenever the cached file is modified
    @Override
    public Object compute() throws Exception {
        // For baseDir "/c", fileName "ab" and a modification time of 1700 the key is "/c/ab/1700".
        // A missing file reports 0, giving "/c/ab/0".
        return new ObjectKey(baseDir + "/" + fileName + "/" + file.lastModified());
    }
}
