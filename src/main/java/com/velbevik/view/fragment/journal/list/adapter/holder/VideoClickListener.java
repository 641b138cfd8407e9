package com.velbevik.view.fragment.journal.list.adapter.holder;

import android.view.View;

import com.velbevik.view.fragment.journal.list.adapter.RowListener;

/**
 * Plays the row's video.
 */
final class VideoClickListener implements View.OnClickListener {
    private final VideoRowHolder holder;
    private final RowListener listener;

    VideoClickListener(VideoRowHolder holder, RowListener listener) {
        this.holder = holder;
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        VideoRowHolder.onVideoClick(holder, listener);
    }
}
