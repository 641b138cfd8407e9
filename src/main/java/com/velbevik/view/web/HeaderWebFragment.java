/*
 * Lets a caller choose every web dialog option, including request headers sent with the url, and
 * shows the dialog under this class's name.
 */
package com.velbevik.view.web;

import androidx.fragment.app.FragmentManager;

import java.util.HashMap;

/**
 * Web page loaded with request headers, such as an authorization.
 */
public class HeaderWebFragment extends WebPageOpener {

    public static void show(int id, String url, boolean showTitle, String title, String baseUrl, int textZoom,
                            boolean showBackground, int backgroundColor, boolean zoomable, boolean openLinksOutside,
                            boolean fullScreen, String html, HashMap<String, String> headers, boolean javaScript,
                            boolean closable, boolean domStorage, FragmentManager fragmentManager) {
        // createArguments takes these in its own order: title before showTitle, and url after
        // backgroundColor.
        show(new HeaderWebFragment(), createArguments(id, title, showTitle, html, baseUrl, showBackground,
                backgroundColor, url, zoomable, textZoom, openLinksOutside, fullScreen, headers, javaScript, closable,
                domStorage), fragmentManager);
    }
}
