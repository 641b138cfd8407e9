/*
 * Fetches a fresh media URL for a picture row as a BackgroundTask, then loads it only if the row
 * still shows the same entry.
 */
package com.velbevik.view.fragment.journal.list.adapter.holder;

import com.velbevik.async.BackgroundTask;
import com.velbevik.net.ApiClient;
import com.velbevik.offline.response.ApiResponse;

final class PictureLoadTask extends BackgroundTask {
    final PictureRowHolder row;
    final String tag;
    PictureLoadTask(PictureRowHolder holder, String tag) {
        super();
        this.row = holder;
        this.tag = tag;
    }

    @Override
    public final void onPrepare() {

    }

    @Override
    public final void onResult(Object result) {
        ApiResponse response = (ApiResponse) result;
        // The photo tag equals this task's tag only while the row shows the entry the task was
        // made for. bind clears the tag, so a stale result is dropped.
        if (row.pictureHelper.photoView.getTag() != null
                && row.pictureHelper.photoView.getTag().equals(tag)
                && ApiResponse.isSuccess(response)
        )
        {
            // Switching to loadCallback means that a failure of this load calls onRecycle instead
            // of starting another fetch.
            row.pictureHelper.setImageCallBack(row.loadCallback);
            row.pictureHelper.loadPhoto(row.imageFileName, (String) response.data);
        }
    }

    @Override
    public final Object compute() throws Exception {
        return ApiClient.fetchMediaUrl(row.journalShareId, row.entryShareId, row.pictureHelper.photoView.getContext());
    }
}
