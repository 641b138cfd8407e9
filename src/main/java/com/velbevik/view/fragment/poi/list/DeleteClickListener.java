/*
 * Holds a row's view holder and the list's listener. When the listener allows deleting, a click
 * clears the row's POI favourite flag on a background task and hides the row if the write
 * succeeded.
 */
package com.velbevik.view.fragment.poi.list;

import android.view.View;

import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.Poi;

/**
 * The delete button of a row in the favourites list (list mode 900001): the POI stops being a
 * favourite and its row is hidden.
 */
final class DeleteClickListener implements View.OnClickListener {

    private final PoiItemHolder holder;
    private final PoiItemHolder.PoiListListener listener;

    DeleteClickListener(PoiItemHolder holder, PoiItemHolder.PoiListListener listener) {
        this.holder = holder;
        this.listener = listener;
    }

    @Override
    public void onClick(final View v) {
        if (!listener.isDeletable()) {
            return;
        }
        // The id is copied before the task, because the holder may be rebound to another POI while
        // the write runs.
        final int poiId = holder.poiId;
        TaskRunner.execute(new BackgroundTask<Boolean>() {
            @Override
            protected Boolean compute() throws Exception {
                return Poi.setFavorite(DatabaseHelper.getInstance(v.getContext()), false, poiId);
            }

            @Override
            public void onResult(Boolean removed) {
                // If the holder now shows a different POI, the row stays visible; a false or null
                // result also leaves it shown.
                if (removed != null && removed && holder.poiId == poiId) {
                    holder.itemView.setVisibility(View.GONE);
                }
            }
        });
    }
}
