package com.velbevik.core;

import android.content.Context;

import com.velbevik.Navigator;
import com.velbevik.async.BackgroundTask;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.GuideQueries;
import com.velbevik.view.BaseMtripActivity;

/**
 * Opening a suggested place: the guide found for it.
 */
public final class SuggestionAction {

    private SuggestionAction() {
    }

    /**
     * Makes the guide with this sku the selected one, then opens its home while the activity is
     * alive. The guide belongs to the main voyage, which stays selected, so voyageId needs no use.
     */
    public static final class OpenTask extends BackgroundTask<Object> {

        private final String sku;
        private final BaseMtripActivity activity;
        private final Context context;

        public OpenTask(String sku, int voyageId, BaseMtripActivity activity, Context context) {
            this.sku = sku;
            this.activity = activity;
            this.context = context;
        }

        @Override
        protected Object compute() throws Exception {
            GuideQueries.selectGuide(sku, DatabaseHelper.getInstance(context));
            return sku;
        }

        @Override
        public void onResult(Object result) {
            if (activity != null && !activity.isFinishing()) {
                Navigator.openHome(activity);
            }
        }
    }
}
