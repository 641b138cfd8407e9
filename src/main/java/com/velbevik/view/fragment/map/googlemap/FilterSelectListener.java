/*
 * Reacts to a filter choice on the map screen by saving the chosen position to the database on a
 * background task, and then calls the fragment's startLoading from the task's result callback so
 * the reload reads the stored filter.
 */
package com.velbevik.view.fragment.map.googlemap;

import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.FilterRepository;
import com.velbevik.view.fragment.map.MapFilterListener;

final class FilterSelectListener implements MapFilterListener {
    private final GoogleMapFragmentBase fragment;

    public FilterSelectListener(GoogleMapFragmentBase fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onFilterSelected(int position) {
        TaskRunner.execute(new BackgroundTask() {
            @Override
            public Object compute() throws Exception {
                return loadFilter();
            }

            // Returns null because onResult ignores its argument; only the database write matters.
            private Void loadFilter() {
                //update filter value in the database
                FilterRepository.selectFilter(position, DatabaseHelper.getInstance(fragment.getContext()));
                return null;
            }

            @Override
            public void onResult(Object result) {
                fragment.startLoading();
            }

        });
    }
}
