package com.velbevik.view.web;

import android.graphics.Color;

import androidx.fragment.app.FragmentManager;

/**
 * Web page dialog under a title; an empty title shows the page's own.
 */
public class WebDialogOpener extends WebPageOpener {

    public static void show(String title, String url, String baseUrl, FragmentManager fragmentManager) {
        show(new WebDialogOpener(), createArguments(-1, title, true, null, baseUrl, false, Color.WHITE, url, false, -1,
                false, false, null, true, true, true), fragmentManager);
    }
}
