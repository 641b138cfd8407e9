package com.velbevik.dao.services;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Starts the services that bring the user's changes to the server and the guides' data to the
 * device: after a rating, review, journal entry, picture or document changed, the app sync uploads
 * it; open installs or refreshes one guide's offline data.
 */
public final class RatingHelper {

    private RatingHelper() {
    }

    /**
     * Installs or refreshes the offline data of the guide with this sku (an airport guide such as
     * "cdg_airport" when isAirport); a background download waits for an unmetered network.
     */
    public static void open(Context context, boolean backgroundDownload, boolean isAirport, String guideId) {
        if (context == null || guideId == null || guideId.length() == 0) {
            return;
        }
        DownloadService.start(context, guideId, false, -1, backgroundDownload, isAirport);
    }

    /**
     * Uploads the user's ratings and reviews; requestCode names the screen waiting for the result,
     * which is told (ba5, fbMode requestCode) to reload from the saved data.
     */
    public static void requestSync(Context context, int requestCode) {
        AppSyncIntentService.start(context, false);
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("ba5.com.example.guides.alicante").putExtra("fbMode", requestCode));
    }

    /** Uploads a rating, picture or journal change the user just made. */
    public static void requestRating(Context context) {
        if (context != null) {
            AppSyncIntentService.start(context, false);
        }
    }

    /**
     * Syncs after the user changed the voyage data, e.g. removed a document; syncVoyage reloads the
     * voyages. The other flags come from the caller, but nothing in the app says what they change.
     */
    public static void update(boolean syncVoyage, boolean flag2, boolean flag3, boolean flag4, Context context) {
        if (context != null) {
            AppSyncIntentService.start(context, syncVoyage);
        }
    }

    /** After the journal loaded: uploads its pending entries when the account can upload. */
    public static void updateRating(int pending, boolean syncVoyage, boolean canUpload, Context context) {
        if (context != null && canUpload) {
            AppSyncIntentService.start(context, syncVoyage);
        }
    }
}
