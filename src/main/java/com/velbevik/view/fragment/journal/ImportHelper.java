package com.velbevik.view.fragment.journal;

import android.app.Activity;
import android.net.Uri;

import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.Journal;
import com.velbevik.guide.JournalQueries;
import com.velbevik.location2.TripLocation;

/**
 * Adds a picked picture or video to the main journal (made when missing): the file is copied to
 * the user's files and a journal entry is saved, placed and dated from the file when it says so.
 * Runs off the main thread.
 */
public final class ImportHelper {
    private ImportHelper() {
    }

    public static TripLocation importPicture(Uri uri, Activity activity) {
        return importMedia(uri, 1, activity);
    }

    public static TripLocation importVideo(Uri uri, Activity activity) {
        return importMedia(uri, 7, activity);
    }

    /** type 1 is a picture, 7 a video; null when there is nothing to import. */
    private static TripLocation importMedia(Uri uri, int type, Activity activity) {
        if (uri == null || activity == null) {
            return null;
        }
        DatabaseHelper helper = DatabaseHelper.getInstance(activity);
        TripLocation location = new TripLocation(uri, type, Journal.loadMainJournal(true, helper).idLocal, activity);
        return JournalQueries.attachMedia(location, uri, false, false, helper, activity);
    }
}
