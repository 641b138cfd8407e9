/*
 * Stores the chosen filter id through FilterRepository.selectFilter inside compute. When that
 * finishes it asks the fragment to reload what is visible, so the new selection takes effect.
 */
package com.velbevik.view.fragment.map.filter;

import com.velbevik.async.BackgroundTask;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.FilterRepository;

final class FilterSelectTask
extends BackgroundTask {
    final int filterId;
    final BaseMapFilterFragment fragment;

    FilterSelectTask(BaseMapFilterFragment baseMapFilterFragment, int filterId) {
        this.fragment = baseMapFilterFragment;
        this.filterId = filterId;
    }

    @Override
    public final Object compute() throws Exception {
        FilterRepository.selectFilter(this.filterId, DatabaseHelper.getInstance(this.fragment.getContext()));
        return null;
    }

    @Override
    public final void onResult(Object object) {
        // Passes false for every flag. The reload runs after the write, and existing annotations
        // are not cleared first.
        this.fragment.onMapStateChanged(false, false, false, false);
    }
}
