package com.velbevik.view.web;

import android.graphics.Color;

import androidx.fragment.app.FragmentManager;

/**
 * Full-screen web page for a link, with scripts on and the page's title shown.
 */
public class WebPageFragment extends WebPageOpener {

    public static void show(String url, FragmentManager fragmentManager) {
        show(new WebPageFragment(), createArguments(-1, null, true, null, null, false, Color.WHITE, url, false, -1,
                false, true, null, true, true, true), fragmentManager);
    }
}
