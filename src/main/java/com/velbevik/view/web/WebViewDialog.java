package com.velbevik.view.web;

import androidx.fragment.app.FragmentManager;

/**
 * Dialog showing an html text, such as the About page, loaded against baseUrl so its local files
 * resolve.
 */
public class WebViewDialog extends WebPageOpener {

    public static void open(int id, String title, String baseUrl, boolean showBackground, String html, boolean closable,
                            int backgroundColor, boolean zoomable, boolean openLinksOutside, boolean fullScreen,
                            FragmentManager fragmentManager) {
        show(new WebViewDialog(), createArguments(id, title, title != null && !title.isEmpty(), html, baseUrl,
                showBackground, backgroundColor, null, zoomable, -1, openLinksOutside, fullScreen, null, false,
                closable, false), fragmentManager);
    }
}
