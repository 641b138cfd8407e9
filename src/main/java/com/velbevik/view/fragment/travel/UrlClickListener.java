package com.velbevik.view.fragment.travel;

import android.view.View;

import org.a.c_2;

/**
 * The URL and its option are fixed at construction and passed together to openUrl.
 */
final class UrlClickListener implements View.OnClickListener {

    private final FlightDetailsBaseFragment fragment;
    private final String url;
    private final c_2 option;

    public UrlClickListener(FlightDetailsBaseFragment fragment, String url, c_2 option) {
        this.fragment = fragment;
        this.url = url;
        this.option = option;
    }

    @Override
    public final void onClick(View v) {
        FlightDetailsBaseFragment.openUrl(fragment, url, option);
    }
}
