package com.velbevik.view.fragment.journal.list.adapter.holder;

import android.view.View;

import com.velbevik.view.fragment.journal.list.adapter.RowListener;

/**
 * Publishes the journal online (asks the host to sync it).
 */
final class PublishClickListener implements View.OnClickListener {
    private final RowListener listener;

    PublishClickListener(RowListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        listener.onSyncRequest();
    }
}
