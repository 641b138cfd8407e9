package com.velbevik.offline;

import android.app.Activity;

import com.velbevik.Navigator;
import com.velbevik.model.AddSource;

/**
 * Opens the place lists a trip is filled from: the accommodation subjects, the favourites and a
 * subject's POIs, each remembering where it was opened from.
 */
public final class AccomodationNavigator {

    /**
     * The favourites' subject id (the accommodation one is 900000).
     */
    private static final int FAVORITES_SUBJECT_ID = 900001;

    private AccomodationNavigator() {
    }

    /**
     * The POI list of subjectId (900000 accommodations, 900001 favourites) opened for source.
     */
    public static void openAccomodation(int subjectId, Activity activity, boolean clearTop, AddSource source) {
        Navigator.openSubject(subjectId, -1, source, clearTop, activity);
    }

    public static void openFavorites(Activity activity) {
        Navigator.openSubject(FAVORITES_SUBJECT_ID, -1, AddSource.FAVORITE_LIST, true, activity);
    }

    /**
     * The POI list of the subject a guide page stands for.
     */
    public static void openArticleFromPage(int subjectId, Activity activity) {
        Navigator.openSubject(subjectId, -1, AddSource.GUIDE, true, activity);
    }
}
