/*
 * Shows images stored under a hash in a local directory, falling back to a remote URL or a blurred
 * local preview. The public entry points pick a directory and optional URL and funnel into
 * requestImage, which queues an ImageLoadRequest; its result calls loadInto, which builds and
 * starts the Glide request. loadFromUri skips the queue and calls loadInto directly. The shared
 * static listener and the per-request listeners report success or failure to an
 * ImageViewWithCallBack's callback, if one is set.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.bumptech.glide.util.Util;
import com.velbevik.async.TaskRunner;
import com.velbevik.format.FormatLocales;
import com.velbevik.offline.BitmapBlurrer;
import com.velbevik.offline.FileStorage;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.Tracer;
import com.velbevik.tools.ViewUtils;

import java.io.File;
import java.security.MessageDigest;

public class ImageLoader {


    /**
     * Shared by every request. Both methods return false, so Glide still delivers the bitmap or
     * error to the target as usual after the callback runs.
     */
    private static final RequestListener<Bitmap> requestListener = new RequestListener<Bitmap>() {
        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
            ErrorLogger.log(e, false);
            if(target instanceof BitmapImageViewTarget) {
                ImageView view = ((BitmapImageViewTarget)target).getView();
                if (view instanceof ImageViewWithCallBack) {
                    ImageCallback callBack = ((ImageViewWithCallBack)view).getImageCallBack();
                    if (callBack != null) callBack.onFailed();
                }
            }
            return false;
        }

        @Override
        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
            if(target instanceof BitmapImageViewTarget) {
                ImageView view = ((BitmapImageViewTarget)target).getView();
                if (view instanceof ImageViewWithCallBack) {
                    ImageCallback callBack = ((ImageViewWithCallBack)view).getImageCallBack();
                    if (callBack != null) callBack.onLoaded();
                }
            }
            return false;
        }
    };

    public static void loadImage(ImageView view, String hash, int topologyId) {

        // The fallback is always null here, so only the topology or cache-dir branches apply.
        loadImageWithFallback(view, hash, topologyId, null);
    }

    /**
     * Chooses the URL by precedence. A non-empty fallbackUrl wins. Otherwise a positive topologyId
     * uses the string from FormatLocales.localizedName as the URL. Otherwise the image loads from
     * the cache dir with no URL. For example, topologyId 3 with an empty fallbackUrl takes the
     * second branch.
     */
    public static void loadImageWithFallback(ImageView view, String hash, int topologyId, String fallbackUrl) {
    	
    	if (view == null) return;
        // Clearing first keeps an earlier Glide request for the same view from completing over the
        // new image.
        clearImage(view);
        Context context = view.getContext();
    	if (!StringUtils.isEmpty(fallbackUrl)) {
            loadCachedImage(hash, fallbackUrl, view, FileStorage.getInstance(context).getCacheDir());
        }
        else {
            if (topologyId > 0) {
                loadCachedImage(hash, FormatLocales.localizedName(topologyId, hash), view, FileStorage.getInstance(context).getCacheDir());
            } else {
                loadWithCacheDir(hash, view, false);
            }
        }
    }

    public static void clearImage(ImageView view) {

        // Cancels any pending Glide load targeting this view and releases the resource it showed.
        Glide.with(view).clear(view);
        if(view instanceof ImageViewWithCallBack) ((ImageViewWithCallBack)view).notifyCallBack();
    }

    public static void loadCachedImage(String hash, String fallbackUrl, ImageView view, String cacheDir) {

        requestImage(hash, fallbackUrl, view, cacheDir, Priority.NORMAL);
    }
    
    public static void loadWithCacheDir(String hash, ImageView view, boolean forceSourceDir) {
        if (view == null)
            return;
        Context context = view.getContext();
        // forceSourceDir picks the images folder instead of the cache dir. No URL is given, so
        // only the local file can be shown.
        requestImage(hash, null, view, forceSourceDir ? FileStorage.getInstance(context).getImagesFolderPath() : FileStorage.getInstance(context).getCacheDir(), Priority.NORMAL);
    }
    
    public static void loadFromSourceDir(String hash, String url, ImageView view) {
    	
    	if (view == null)
    		return;
        requestImage(hash, url, view, FileStorage.getInstance(view.getContext()).getImagesFolderPath(), Priority.NORMAL);
    }
    
    /**
     * All NORMAL-priority entry points end here. An empty hash reports failure to the view's
     * callback and starts no task. Otherwise the file path is subdir/hash, and the rest runs in an
     * ImageLoadRequest. Exceptions are logged and not rethrown, so callers never see a load error.
     */
    private static void requestImage(String hash, String url, ImageView view, String subdir, final Priority priority) {
        try {
            new Tracer();
            if (view == null)
                return;
            Context context = view.getContext();
            if (StringUtils.isEmpty(hash)) {
                if (view instanceof ImageViewWithCallBack) {
                    ImageCallback callBack = ((ImageViewWithCallBack) view).getImageCallBack();
                    if (callBack != null)
                        callBack.onFailed();
                }
                return;
            }
            // For subdir "/data/cache" and hash "ab12" the file is "/data/cache/ab12". The file
            // need not exist yet, since the URL thumbnail can create it.
            File file = new File(subdir + "/" + hash);
            TaskRunner.execute(new ImageLoadRequest(subdir, hash, file, view, priority, url, context));
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
    }

    /**
     * A non-null imageUri takes precedence over file. The signature separates cache entries for
     * the same path, so a changed file is reloaded rather than served from cache.
     */
    static void loadInto(final ImageView view, Priority priority, File file, final String subdir, final String hash, String url, Uri imageUri, Key signatureKey, String blurHash, final Context context) {
        RequestBuilder<Bitmap> request = Glide.with(view).asBitmap().priority(priority).load(imageUri == null ? Uri.fromFile(file) : imageUri).signature(signatureKey);
        // Cropping is applied in Glide only when the view itself is set to crop.
        if(view.getScaleType() == ImageView.ScaleType.CENTER_CROP) {
            request = request.centerCrop();
        }
        // A URL is used only when the device is reported online. The remote image loads at
        // original size as a thumbnail, bypassing the memory cache, while the local file loads as
        // the main request.
        if(!StringUtils.isEmpty(url) && CursorUtils.isOnline(context)) {
            // The remote image is shown as thumbnail and saved locally once loaded
            RequestListener<Bitmap> secondRequestListener = new RequestListener<Bitmap>() {
                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                    if(target instanceof BitmapImageViewTarget) {
                        ImageView view = ((BitmapImageViewTarget)target).getView();
                        if (view instanceof ImageViewWithCallBack) {
                            ImageCallback callBack = ((ImageViewWithCallBack)view).getImageCallBack();
                            if (callBack != null) callBack.onLoaded();
                        }
                        // Saved as subdir/hash, the same path requestImage builds, so a later
                        // request finds the file locally. Its new modification time also changes
                        // the signature.
                        ViewUtils.saveBitmap(resource, subdir + "/" + hash, hash, context);
                    }
                    return false;
                }

                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                    ErrorLogger.log(e, false);
                    if(target instanceof BitmapImageViewTarget) {
                        ImageView view = ((BitmapImageViewTarget)target).getView();
                        if (view instanceof ImageViewWithCallBack) {
                            ImageCallback callBack = ((ImageViewWithCallBack)view).getImageCallBack();
                            if (callBack != null) callBack.onFailed();
                        }
                    }
                    return false;
                }
            };
            // The main request reports through the shared listener, and the remote thumbnail
            // through its own listener, which also saves the image.
            request.listener(requestListener).thumbnail(Glide.with(context).asBitmap().override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).skipMemoryCache(true).load(url).listener(secondRequestListener));
        }
        else if(!StringUtils.isEmpty(blurHash)) {
            // A blurred local image is used as thumbnail
            request.thumbnail(Glide.with(context).asBitmap().override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).skipMemoryCache(true).transform(new Transformation<Bitmap>() {
                @Override
                public Resource<Bitmap> transform(Context context, Resource<Bitmap> resource, int outWidth, int outHeight) {
                    // Glide can pass size sentinels such as SIZE_ORIGINAL, and the bitmap is then
                    // returned unblurred.
                    if (!Util.isValidDimensions(outWidth, outHeight)) {
                        return resource;
                    }

                    BitmapPool bitmapPool = Glide.get(context).getBitmapPool();

                    Bitmap bitmap = resource.get();
                    Bitmap blurred = BitmapBlurrer.blur(bitmap, context);
                    // When the blur returns the same bitmap object, the existing resource is
                    // reused. Otherwise the new bitmap is wrapped in a resource tied to Glide's
                    // bitmap pool.
                    if (bitmap.equals(blurred)) {
                        return resource;
                    } else {
                        return BitmapResource.obtain(blurred, bitmapPool);
                    }
                }

                @Override
                public int hashCode() {
                    // hashCode, toString and updateDiskCacheKey all derive from blurHash, so the
                    // blurred thumbnail is cached per blur file name.
                    return blurHash.hashCode() + 10000;
                }

                @Override
                public String toString() {
                    return "BlurTransformation( " + blurHash + " )";
                }

                @Override
                public void updateDiskCacheKey(MessageDigest messageDigest) {
                    messageDigest.update(blurHash.getBytes(Key.CHARSET));
                }
            }).load(Uri.fromFile(new File(subdir + "/" + blurHash))).listener(requestListener));
        }
        else {
            // With neither a URL nor a blur hash, there is no thumbnail and only the local file or
            // Uri is loaded.
            request.listener(requestListener);
        }
        // The view is made visible before every load, including loads that later fail.
        view.setVisibility(View.VISIBLE);
        request.into(view);
    }

    public static void loadFromUri(ImageView view, Uri imageUri, String signatureKey, Context context) {

        // The signature string serves both as the hash argument and as the cache signature.
        // Passing a new string forces a reload of the same Uri.
        loadInto(view, Priority.NORMAL, null, null, signatureKey, null, imageUri, new ObjectKey(signatureKey), null, context);
    }

    public static void loadFromCacheDir(String hash, String url, ImageView view) {
        if (view == null)
            return;
        requestImage(hash, url, view, FileStorage.getInstance(view.getContext()).getCacheDir(), Priority.NORMAL);
    }

    public static void loadWithDir(String hash, String url, ImageView view, String subdir) {
        // Identical to loadImageAt: both load from the caller's directory at NORMAL priority.
        requestImage(hash, url, view, subdir, Priority.NORMAL);
    }

    public static void loadImageAt(String hash, String url, ImageView view, String subdir) {
        requestImage(hash, url, view, subdir, Priority.NORMAL);
    }

    public static void requestImageWithPriority(String hash, String url, ImageView view, String subdir, final Priority priority) {
        // The only public entry point that lets the caller choose the Glide priority.
        requestImage(hash, url, view, subdir, priority);
    }
}
