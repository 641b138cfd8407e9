/*
 * Synchronizes the signed-in user's trip journal with the backend and fetches journal media that
 * is not yet on disk. syncGuides works in a fixed order: it purges share ids removed locally,
 * fetches and merges the main shared journal, optionally pushes media to the CDN and uploads the
 * exported journal, then broadcasts completion and starts downloads for missing media files. The
 * downloads run asynchronously through ContentSyncCallback, which writes files and updates the
 * database after syncGuides has returned. syncTripData is a separate entry point that pulls all of
 * the user's journals in one bundle. Every failure is logged and swallowed, so callers never see
 * an exception.
 */
package com.velbevik.dao.services.sync;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.amazonaws.services.s3.model.PutObjectResult;
import com.velbevik.database.Database;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.database.JournalDao;
import com.velbevik.dao.model.journal.JournalData;
import com.velbevik.dao.model.journal.JournalSyncBundle;
import com.velbevik.guide.GuideQueries;
import com.velbevik.guide.Journal;
import com.velbevik.guide.JournalQueries;
import com.velbevik.net.ApiClient;
import com.velbevik.net.Downloader;
import com.velbevik.offline.FileStorage;
import com.velbevik.offline.response.ApiResponse;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.S3Uploader;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.Tracer;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Sync content (e.g., journal data and images)
 */
public class ContentSync {
    /**
     * A single shared Intent is used for the completion broadcast; the extras are put onto this
     * same instance before each send.
     */
    private static final Intent syncIntent = new Intent("ba11.com.example.guides.alicante");

    /**
     * uploadJournal gates the upload phase, and notify gates both the broadcast and the media
     * download pass that follows it.
     */
    public static void syncGuides(boolean uploadJournal, boolean notify, Context context) {
        new Tracer();
        Database db;
        try {
            db = DatabaseHelper.getInstance(context);

            // don't attempt content sync for users without an account or if
            // not connected to the internet
            if ((AppPreferences.getInstance(context).getAccount(context).id <= 0) ||
                    !CursorUtils.isOnline(context))
            {
                return;
            }

            // determine if there are any dead share ids and delete those local instances
            ApiResponse response;
            // A local row is dropped only after a successful delete or a 404, so a share already
            // gone on the server still counts as done. A null response or any other error keeps
            // the row for a later run.
            for (Integer shareId : Journal.getRemovedShareIds(db)) {
                response = ApiClient.deleteShare(shareId.intValue(), db.context);
                if (response != null && (response.isSuccess() || response.code == 404)) {
                    Journal.deleteByShareId(shareId.intValue(), db);
                }
            }

            // download latest journal (by share id) and merge into local db
            JournalData journal = null;
            // The fetch is attempted even when no main share exists (id 0 or less), but the gone
            // branch below only deletes when the id is positive.
            int findMainShareId = Journal.findMainShareId(db);
            response = ApiClient.fetchShare(findMainShareId, context);
            if (ApiResponse.isSuccess(response)) {
                // The merged journal is kept so the upload phase can choose between updating an
                // existing remote journal and creating a new one.
                journal = Journal.mergeJournal(JournalDao.getMapper().readValue((String) response.data, JournalData.class), db);
            } else if (ApiResponse.isGone(response) && findMainShareId > 0) {
                // A gone response means the share no longer exists remotely, so the local share
                // and its media are removed.
                Journal.deleteShareWithMedia(findMainShareId, db);
            }
            // The upload phase runs only when requested and when local changes exist. The result
            // of the image sync is ignored, so the journal is uploaded even if some media could
            // not be pushed.
            if (uploadJournal && Journal.hasUnsyncedChanges(db)) {

                // sync up any new photos to the cdn
                syncJournalImages(context, db);

                // export full trip journal and send to backend, then merge the result with
                // local trip data
                if (journal == null || journal.id <= 0) {
                    // A create is used when there is no remote id, which covers a failed fetch, a
                    // gone share, or a merged journal with id 0 or less.
                    response = ApiClient.createJournal(Journal.exportJournal(db), context);
                    if (response != null && response.isSuccess() && !StringUtils.isEmpty((String) response.data)) {
                        // an empty object means there is nothing to merge
                        if (!((String) response.data).equalsIgnoreCase("{}")) {
                            Journal.saveJournal(JournalDao.getMapper().readValue((String) response.data, JournalData.class), db);
                        }
                    }
                } else {
                    // The update targets the remote id. If the server reports the journal gone,
                    // both the local journal (by idLocal) and its share rows (by the remote id)
                    // are deleted.
                    response = ApiClient.updateJournal(journal.id, Journal.exportJournal(db), context);
                    if (ApiResponse.isSuccess(response)) {
                        Journal.saveJournal(JournalDao.getMapper().readValue((String) response.data, JournalData.class), db);
                    } else if (ApiResponse.isGone(response)) {
                        Journal.deleteJournal(journal.idLocal, db);
                        Journal.deleteByShareId(journal.id, db);
                    }
                }
            }
            // With notify false the method returns here, so neither the broadcast nor the media
            // download pass runs.
            if (!notify) {
                return;
            }
            // notify any listeners that content sync has completed
            Intent intent = syncIntent;
            // HAS_GUIDE reports whether an app guide exists, and au_sync_j echoes the
            // uploadJournal flag to listeners.
            intent.putExtra("HAS_GUIDE", GuideQueries.hasAppGuide(db));
            intent.putExtra("au_sync_j", uploadJournal);
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            new Tracer();

            // list the journal files already stored locally
            String dir = FileStorage.getInstance(context).journalDir + "/";
            File file = new File(dir);
            // The journal directory is created first so that listing it below works on a first
            // run.
            file.mkdirs();
            // The names are sorted because binarySearch below needs a sorted list.
            // Collections.sort uses natural String order, and StringOrder compares with compareTo,
            // so the sort and the search agree.
            List<String> fileNames = Arrays.asList(file.list());
            Collections.sort(fileNames);
            StringOrder stringOrder = StringOrder.ORDER;

            // determine which missing journal image files need to be downloaded
            try (Cursor cursor = JournalQueries.queryNotDownloadedMedia(db)) {

                // A null cursor ends the loop at once, and try-with-resources closes the cursor
                // however the loop exits.
                while (cursor != null && cursor.moveToNext()) {
                    String url = Database.getString(cursor, "ZTRIPJOURNALENTRY_ZURL");
                    int entryShareId = Database.getInt(cursor, "ZTRIPJOURNALENTRY_ZIDSHARE");
                    int journalShareId = Database.getInt(cursor, "ZJOURNAL_ZIDSHARE");
                    String fileName = Database.getString(cursor, "ZTRIPJOURNALENTRY_ZIMAGEFILENAME");
                    // Example: with fileNames [a.jpg, b.jpg], b.jpg returns index 1 and counts as
                    // downloaded, while c.jpg returns the negative insertion point -3 and does
                    // not.
                    boolean downloaded = Collections.binarySearch(fileNames, fileName, stringOrder) >= 0;
                    // An entry is flagged as downloaded when its file already exists or it has no
                    // URL. Otherwise an asynchronous download starts, and its callback saves the
                    // file later.
                    if (downloaded || StringUtils.isEmpty(url)) {
                        // set downloaded flag to true (either it was already downloaded or there's no URL to download)
                        JournalQueries.updateDownloaded(fileName, true, db);
                    } else {
                        // download URL content and update the following data to match:
                        // journal shareId, journal entry shareId, app context, local journal dir, filename, db access
                        Downloader.download(url, dir + fileName, context, new ContentSyncCallback(journalShareId, entryShareId, context, dir, fileName, db));
                    }

                }
            } catch (Exception e) {
                // Errors in the listing and download pass are logged here, after the completion
                // broadcast has already gone out.
                ErrorLogger.log(e, false);
            }
        } catch (Exception e) {
            // This catches failures in the account check, the share cleanup, the journal merge and
            // the upload.
            ErrorLogger.log(e, false);
        }
    }

    /**
     * Sync images associated with journal entries
     * @param context Context
     * @param db Database reference
     * @return true if the pending entries were processed, false if an error occurred
     */
    private static boolean syncJournalImages(Context context, Database db) {
        try {
            // The loop visits each journal entry whose media has not been uploaded and closes the
            // cursor when done.
            try (Cursor queryUnuploadedMedia = JournalQueries.queryNotUploadedMedia(db)) {
                while (queryUnuploadedMedia != null && queryUnuploadedMedia.moveToNext()) {
                    String fileName = Database.getString(queryUnuploadedMedia, "ZTRIPJOURNALENTRY_ZIMAGEFILENAME");
                    // _id is the row key that markUploaded uses to flag this entry.
                    String id = Database.getString(queryUnuploadedMedia, "_id");
                    File file = new File(FileStorage.getInstance(context).getFilePath(fileName));

                    // make sure we have something local that can be synced
                    boolean uploaded = file.exists();
                    // A missing local file leaves uploaded false, so the entry is skipped without
                    // marking. The CDN key is user_pictures/<userId>/journal/<fileName>,
                    // lowercased with the root locale; for user 42 and IMG_01.JPG it becomes
                    // user_pictures/42/journal/img_01.jpg. A non-null upload result counts as
                    // success.
                    if (uploaded) {
                        // generate CDN file name and sync pic
                        uploaded = S3Uploader.upload("cdn.guides.example",
                                ("user_pictures/" + AppPreferences.getInstance(context).getAccount(context).id + "/journal/" + fileName)
                                        .toLowerCase(Locale.ROOT),
                                file, null, context) != null;
                    }

                    // also sync video for this entry, if needed
                    if (uploaded && "video".equalsIgnoreCase(Database.getString(
                            queryUnuploadedMedia, "ZTRIPJOURNALENTRY_ZTYPE")))
                    {
                        // A video entry is marked only when both its image and its video upload
                        // succeed. An empty video file name or a missing local file gives false.
                        uploaded = syncJournalVideo(Database.getString(queryUnuploadedMedia, "ZTRIPJOURNALENTRY_ZVIDEOFILENAME"), context);
                    }

                    // mark journal entry as uploaded
                    if (uploaded) {
                        // An entry that was not marked stays in the query result, so the next run
                        // tries it again.
                        JournalQueries.markUploaded(id, db);
                    }
                }
                // This returns true even when some entries were skipped or failed to upload; false
                // comes only from an exception.
                return true;
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
            return false;
        }
    }

    // Sync video for this journal entry, if it exists locally
    private static boolean syncJournalVideo(String videoFileName, Context context) {
        // An empty name means there is no video to push, so false is returned and the entry stays
        // unmarked.
        if (StringUtils.isEmpty(videoFileName)) {
            return false;
        }
        File file = new File(FileStorage.getInstance(context).getFilePath(videoFileName));
        if (!file.exists()) {
            return false;
        }
        PutObjectResult result;
        try {
            // Videos go under the journal/videos/ prefix, lowercased in the same way as images.
            result = S3Uploader.upload("cdn.guides.example",
                    ("user_pictures/" + AppPreferences.getInstance(context).getAccount(context).id + "/journal/videos/" + videoFileName)
                            .toLowerCase(Locale.ROOT),
                    new File(FileStorage.getInstance(context).getFilePath(videoFileName)), null, context);
        } catch (Exception e) {
            ErrorLogger.log(e, false);
            return false;
        }
        // A null result from the upload counts as failure.
        return result != null;
    }

    /**
     * Downloads the user's journals and merges them into the local database.
     * @param context Context
     */
    public static void syncTripData(Context context) {
        // This uses the same guard as syncGuides, checking for a user id above 0 and an online
        // connection.
        try {
            // don't attempt content sync for users without an account or if not connected to the internet
            if ((AppPreferences.getInstance(context).getAccount(context).id > 0) &&
                    CursorUtils.isOnline(context))
            {
                ApiResponse response = ApiClient.fetchJournals(context);
                if (response != null && (response.isSuccess())) {
                    // An empty body or "{}" (any letter case) means there is nothing to merge, so
                    // syncJournals is not called.
                    if (!StringUtils.isEmpty((String) response.data) && !((String) response.data).equalsIgnoreCase("{}")) {
                        Journal.syncJournals(JournalDao.getMapper().readValue((String) response.data, JournalSyncBundle.class), DatabaseHelper.getInstance(context));
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
    }
}
