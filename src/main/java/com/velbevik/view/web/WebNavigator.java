package com.velbevik.view.web;

import android.content.Context;
import android.graphics.Color;

import androidx.fragment.app.FragmentManager;

import com.runawaytrips.guides.alicante.R;

/**
 * Opens web pages in the app's web dialog; the host hears of its closing through Listener or
 * Callback.
 */
public final class WebNavigator {

    private WebNavigator() {
    }

    /**
     * Host of a page opened with open: hide while the page loads, show once it has loaded,
     * onDismiss when it closes.
     */
    public interface Callback {
        void show();

        void hide();

        void onDismiss();
    }

    /**
     * Host of a page opened with show.
     */
    public interface Listener {
        void onDialogClosed();
    }

    /**
     * Url under a title (the page's own when empty); fullScreen gives it the whole screen.
     */
    public static void show(String url, String title, boolean fullScreen, FragmentManager fragmentManager) {
        WebPageOpener.show(new WebPageOpener(), WebPageOpener.createArguments(-1, title, true, null, null, false,
                Color.WHITE, url, false, -1, false, fullScreen, null, true, true, true), fragmentManager);
    }

    /**
     * The default page full screen; its closing reaches the callback, the dialog's host.
     */
    public static void open(FragmentManager fragmentManager, Callback callback) {
        show(getDefaultUrl(), "", true, fragmentManager);
    }

    public static String getDefaultUrl() {
        return "https://m.booking.com/";
    }

    public static String getDefaultTitle(Context context) {
        return context.getString(R.string.Booking);
    }
}
