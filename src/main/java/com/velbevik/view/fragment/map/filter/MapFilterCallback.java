/*
 * Turns a filter-card selection into background work. Each filter id becomes a FilterSelectTask
 * for the same fragment and is handed to TaskRunner.
 */
package com.velbevik.view.fragment.map.filter;

import com.velbevik.async.TaskRunner;
import com.velbevik.view.fragment.map.MapFilterListener;

final class MapFilterCallback
implements MapFilterListener {
    private final BaseMapFilterFragment fragment;

    public MapFilterCallback(BaseMapFilterFragment baseMapFilterFragment) {
        this.fragment = baseMapFilterFragment;
    }

    @Override
    public final void onFilterSelected(int filterId) {
        TaskRunner.execute(new FilterSelectTask(this.fragment, filterId));
    }
}
