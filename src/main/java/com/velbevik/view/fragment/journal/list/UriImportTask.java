/*
 * Imports a photo just taken into the main journal. After a pause, it builds a location entry from
 * the photo URI and attaches the media in the background, while progress code 145 is shown. The
 * result goes to the fragment with errors shown.
 */
package com.velbevik.view.fragment.journal.list;

import android.net.Uri;

import com.velbevik.async.BackgroundTask;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.Journal;
import com.velbevik.guide.JournalQueries;
import com.velbevik.location2.TripLocation;
import com.velbevik.view.BaseMtripActivity;

/*
 * TAKE PICTURE
 */
final class UriImportTask extends BackgroundTask {
    final JournalListFragment fragment;
    final Uri uri;

    public UriImportTask(JournalListFragment journalListFragment, Uri u) {
        fragment = journalListFragment;
        uri = u;
    }

    @Override
    public Object compute() throws Exception {
        // Waits 1.5 seconds, then gives up with null if the activity has gone; handleImportResult
        // then returns at once.
        Thread.sleep(1500);
        if (fragment.isActivityGone()) {
            return null;
        }
        DatabaseHelper helper = DatabaseHelper.getInstance(fragment.getContext());

        // Photo entries use type code 1, while notes are saved with 2.
        TripLocation loc = new TripLocation(uri,
                1,
                Journal.loadMainJournal(true, helper).idLocal,
                fragment.getActivity());

        return JournalQueries.attachMedia(loc, uri, false, false, helper,
                fragment.getActivity());
    }

    @Override
    public void onPrepare() {
        ((BaseMtripActivity) fragment.getActivity()).showProgress(145);
    }

    @Override
    public void onResult(Object result) {
        TripLocation l = (TripLocation) result;
        fragment.handleImportResult(l, true);
    }
}
