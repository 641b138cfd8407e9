/*
 * Runs when a category is chosen. In one background call, compute writes selection value 1 for
 * categoryId and then asks whether the category has several POIs. onResult either opens
 * ItemDialogs for the category or chains OpenSubjectPlacesTask with the same fragment and id.
 */
package com.velbevik.view.guide;

import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.CategoryQuery;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.base.ItemDialogs;

/**
 * Marks the category as selected, then decides between the subject dialog and a follow-up task
 * (OpenSubjectPlacesTask).
 */
final class SelectSubjectTask extends BackgroundTask {

    SelectSubjectTask(BaseMtripFragment fragment, int categoryId) {
        super();
        this.fragment = fragment;
        this.categoryId = categoryId;
    }

    @Override
    public Object compute() throws Exception {
        return updateAndCheckPois();
    }

    @Override
    public void onResult(Object object) {
        // This is the Boolean from updateAndCheckPois; it is only used while the fragment's
        // activity is still present.
        Boolean hasMultiplePois = (Boolean) object;
        if(!fragment.isActivityGone()) {
            fragment.showLocationRequest();
            // Several POIs open the subject dialog for the category. Otherwise OpenSubjectPlacesTask loads the
            // category stats.
            if(hasMultiplePois.booleanValue()) {
                ItemDialogs.show(categoryId, fragment.getChildFragmentManager());
                return;
            }
            // The follow-up runs as a separate background task, so its own onPrepare, compute and
            // onResult run after this one ends.
            TaskRunner.execute(new OpenSubjectPlacesTask(fragment, categoryId));
        }
    }

    /**
     * The cast requires the fragment to be hosted by a BaseMtripActivity.
     */
    @Override
    public void onPrepare() {
        ((BaseMtripActivity) fragment.getActivity()).showProgress(145);
    }

    /**
     * The selection write runs before the POI query on the same background thread, so onResult
     * decides only after the selection is stored.
     */
    private Boolean updateAndCheckPois() {
        CategoryQuery.updateSubjectSelection(categoryId, 1, DatabaseHelper.getInstance(fragment.getContext()));
        return CategoryQuery.hasMultipleCategoryPois(categoryId, DatabaseHelper.getInstance(fragment.getContext()));
    }

    final BaseMtripFragment fragment;
    final int categoryId;
}
