package com.velbevik.view.component;

/**
 * Told by ImageLoader how an image load into an ImageViewWithCallBack ended. onFailed also runs
 * when the image is cleared.
 */
public interface ImageCallback {

    void onLoaded();

    /**
     * The return value is not used by the loader.
     */
    boolean onFailed();
}
