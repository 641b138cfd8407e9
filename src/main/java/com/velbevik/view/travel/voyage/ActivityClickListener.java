/*
 * Forwards a tap on an activity row to the voyage listener as an item selection. The id is read
 * from the holder at tap time, so a rebound holder opens its current row.
 */
package com.velbevik.view.travel.voyage;

import android.view.View;

import com.velbevik.tools.ViewUtils;

/**
 * A tap on an activity row opens the activity.
 */
final class ActivityClickListener implements View.OnClickListener {
    private final VoyageAdapter.ActivityHolder holder;
    private final VoyageAdapter.VoyageListener listener;

    ActivityClickListener(VoyageAdapter.ActivityHolder holder, VoyageAdapter.VoyageListener listener) {
        this.holder = holder;
        this.listener = listener;
    }

    @Override
    public final void onClick(View view) {
        ViewUtils.debounceClick(view);
        listener.onItemSelected(holder.idm);
    }
}
