package com.velbevik.view.fragment.map.trip;

import android.view.View;

/**
 * Tap on the journal map's screen outside the map (its count banner): reads the counts again.
 */
final class JournalClickListener implements View.OnClickListener {
    private final MapJournalFragment fragment;

    JournalClickListener(MapJournalFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        if (!fragment.isActivityGone()) {
            fragment.updateCounts();
        }
    }
}
