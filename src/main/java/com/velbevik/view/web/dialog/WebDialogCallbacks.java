package com.velbevik.view.web.dialog;

/**
 * What a web dialog tells its host.
 */
public final class WebDialogCallbacks {

    private WebDialogCallbacks() {
    }

    public interface Callback {
        /**
         * The page finished loading; height is its content height in CSS pixels.
         */
        void onHeightChanged(int height);

        void onPageClosed();
    }
}
