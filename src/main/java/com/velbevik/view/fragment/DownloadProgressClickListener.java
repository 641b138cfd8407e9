package com.velbevik.view.fragment;

import android.view.View;

/**
 * A tap on the download progress opens the downloads screen, unless the fragment's activity is
 * gone.
 */
final class DownloadProgressClickListener implements View.OnClickListener {

    private final DownloadProgressFragment fragment;

    DownloadProgressClickListener(DownloadProgressFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        DownloadProgressFragment.openDownloads(fragment);
    }
}
