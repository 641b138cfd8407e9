/*
 * Loads statistics for a category and opens either the dialog for that category or the guide
 * detail for one subject. compute returns CategoryQuery.getCategoryStats. onResult reads element 0
 * as a count and element 2 as a subject id, each parsed from its toString text.
 */
package com.velbevik.view.guide;

import com.velbevik.Navigator;
import com.velbevik.async.BackgroundTask;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.CategoryQuery;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.BaseMtripFragment;

import java.util.Arrays;

final class OpenSubjectPlacesTask extends BackgroundTask {

    OpenSubjectPlacesTask(BaseMtripFragment fragment, int categoryId) {
        super();
        this.fragment = fragment;
        this.categoryId = categoryId;
    }

    @Override
    public void onResult(final java.lang.Object object) {
        Object[] category_stats = (Object[])object;
        // A null array, or a gone activity, skips everything, including showLocationRequest.
        if((!fragment.isActivityGone()) && (category_stats != null)) {
            fragment.showLocationRequest();
            int count = Integer.valueOf(category_stats[0].toString()).intValue();
            // A count of 0 or 1 opens the category dialog. For example, count 3 with element 2
            // equal to 57 opens the guide detail for this category with the list [57].
            if(count <= 1) {
                Navigator.showDialogForId(categoryId, fragment.getChildFragmentManager());
            }
            else {
                int subject_id = Integer.valueOf(category_stats[2].toString()).intValue();
                Navigator.showGuideDetail(categoryId, Arrays.asList(subject_id), fragment.getActivity());
            }
        }
    }

    /**
     * The cast requires the fragment to be hosted by a BaseMtripActivity.
     */
    @Override
    public void onPrepare() {
        ((BaseMtripActivity) fragment.getActivity()).showProgress(145);
    }

    @Override
    public Object[] compute() throws Exception {
        return CategoryQuery.getCategoryStats(categoryId, DatabaseHelper.getInstance(fragment.getContext()));
    }

    final BaseMtripFragment fragment;
    final int categoryId;
}
