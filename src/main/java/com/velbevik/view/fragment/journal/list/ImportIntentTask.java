/*
 * Imports media picked in a document or gallery picker into the journal, off the main thread.
 * onPrepare shows progress code 145. compute imports each picked URI as a picture or a video.
 * onResult hands the resulting location to the fragment, which hides that same progress code.
 */
package com.velbevik.view.fragment.journal.list;

import android.content.ClipData;
import android.content.Intent;

import com.velbevik.async.BackgroundTask;
import com.velbevik.location2.TripLocation;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.journal.ImportHelper;

final class ImportIntentTask extends BackgroundTask {
    final JournalListFragment fragment;
    final boolean isPicture;
    final boolean showErrors = true;
    final Intent intent;

    ImportIntentTask(JournalListFragment fragment, boolean isPicture, Intent intent, boolean showErrors ) {
        this.fragment = fragment;
        this.isPicture  = isPicture;
        this.intent = intent;
    }

    @Override
    public Object compute() throws Exception {
        TripLocation location = null;
        if (isPicture) {
            BaseMtripActivity activity = (BaseMtripActivity) fragment.getActivity();
            ClipData clipData = intent.getClipData();
            // A multiple selection arrives as ClipData; without ClipData, the single URI is read
            // from the intent's data.
            if (clipData != null) {
                int itemCount = clipData.getItemCount();
                for (int i = 0; i < itemCount; i++) {
                    // Each item is imported in turn, but location is overwritten, so only the last
                    // item's result is returned; with zero items it stays null and the fragment
                    // shows the import error toast.
                    location = ImportHelper.importPicture(clipData.getItemAt(i).getUri(), activity);
                }
            } else {
                location = ImportHelper.importPicture(intent.getData(), activity);
            }
            return location;
        }
        // Anything that is not a picture follows the same path but is imported as video.
        BaseMtripActivity activity = (BaseMtripActivity) fragment.getActivity();
        ClipData clipData = intent.getClipData();
        if (clipData != null) {
            int itemCount = clipData.getItemCount();
            for (int i = 0; i < itemCount; i++) {
                location = ImportHelper.importVideo(clipData.getItemAt(i).getUri(), activity);
            }
        } else {
            location = ImportHelper.importVideo(intent.getData(), activity);
        }
        return location;
    }

    @Override
    public void onPrepare() {
        ((BaseMtripActivity) fragment.getActivity()).showProgress(145);
    }

    @Override
    public void onResult(Object result) {
        TripLocation l = (TripLocation) result;
        fragment.handleImportResult(l, showErrors);
    }
}
