/*
 * Reads and writes journal-entry rows of the main journal and turns them into cursors or into
 * TripLocation, JournalEntry or Picture objects. Most readers join each entry to its poi through
 * poiJoinClause and append the clause from Journal.userFilterClause. readEntry maps a row to a
 * TripLocation, and saveEntry writes that mapping back, so field pairs such as timezone and
 * poiIdLocal must stay in step in both. Removing an entry sets the zremoved flag and deletes its
 * local image through deleteImageFile. Downloads go through saveMedia, which sets the flag that
 * queryNotDownloadedMedia checks. Many methods catch any Throwable, log it through ErrorLogger and
 * return null, false or whatever they had collected so far.
 */
package com.velbevik.guide;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;

import com.runawaytrips.guides.alicante.R;

import com.velbevik.database.Database;
import com.velbevik.database.DaoFactory;
import com.velbevik.database.JournalDao;
import com.velbevik.database.PictureStore;
import com.velbevik.database.PoiSqlColumns;
import com.velbevik.database.SqlFilters;
import com.velbevik.dao.model.journal.JournalEntryData;
import com.velbevik.dao.services.RatingHelper;
import com.velbevik.location2.TripLocation;
import com.velbevik.offline.FileStorage;
import com.velbevik.osm.bounds.AirportPoint;
import com.velbevik.osm.views.itinerary.OsmMapView;
import com.velbevik.tools.EventAnalytics;
import com.velbevik.tools.AnalyticsParams;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.DateFormatUtils;
import com.velbevik.tools.DateFormats;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.FileUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.util.DateUtils;
import com.velbevik.view.fragment.journal.model.JournalEntry;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

public final class JournalQueries extends TimedEntity {

    /** One row per date of the main journal, ordered by time. */
    public static Cursor queryEntryDates(Database db) {
        try {
            // Rows must belong to the main journal, have a positive time and not be removed; a
            // null ztime or zremoved is read as -1 or 0. Grouping by zdate yields one row per date
            // string. The share id column takes the entry's own journal share id unless it is -1
            // or null, and then falls back to the journal's zidshare, so an entry holding -1 in a
            // journal holding 12 reports 12.
            return db.query("ZJOURNALENTRY",
                    "left join zjournal on zjournal.zidlocal=ZJOURNALENTRY.ZJOURNALIDLOCAL ",
                    new String[]{"ZJOURNALENTRY.zdate  as date_journal ,'' as date_journal_title , coalesce(  nullif(ZJOURNALENTRY.ZJOURNALIDSHARE,-1) ,zjournal.zidshare)  as ZJOURNALENTRY_ZJOURNALIDSHARE "},
                    "zjournal.zismain=1 " + Journal.userFilterClause(db.context) + " and ifnull(ZJOURNALENTRY.ztime,-1) >0  and ifnull(zjournalentry.ZREMOVED,0)=0  group by ZJOURNALENTRY.zdate ",
                    null, " ZJOURNALENTRY.ztime asc ");
        } catch (Throwable e) {

            ErrorLogger.log(e, false);

            // Any failure, including one inside the user filter clause, is logged and turned into
            // null, so callers must check for null before reading the cursor.
            return null;
        }
    }

    /** Main-journal pictures and videos not yet marked uploaded. */
    public static Cursor queryNotUploadedMedia(Database db) {
        // Keeps rows with a non-empty image file name, a type of picture or video bound to the two
        // placeholders, and an upload flag other than 1, where null counts as not uploaded. Errors
        // are not caught here, and the caller owns and must close the cursor.
        return db.query("ZJOURNALENTRY",
                "left join zjournal on zjournal.zidlocal=ZJOURNALENTRY.ZJOURNALIDLOCAL " + poiJoinClause(),
                PoiSqlColumns.journalEntryProjection,
                " ifnull(ZJOURNALENTRY.ZIMAGEFILENAME,'')!=''  and ZJOURNAL.ZISMAIN=1  and ZJOURNALENTRY.ztype in (?,?)  and ifnull(ZJOURNALENTRY.ZISUPLOADED,0)!=1 " + Journal.userFilterClause(db.context),
                new String[]{"picture", "video"}, null);

    }

    /** Main-journal pictures and videos with a url that are not downloaded yet. */
    public static Cursor queryNotDownloadedMedia(Database db) {
        // Same selection shape as queryNotUploadedMedia but on the download flag; it also requires
        // the entry not to be removed and to have a non-empty url. saveMedia sets the flag to 1
        // through updateDownloaded once the file is stored.
        return db.query("ZJOURNALENTRY",
                "left join zjournal on zjournal.zidlocal=ZJOURNALENTRY.ZJOURNALIDLOCAL " + poiJoinClause(),
                PoiSqlColumns.journalEntryProjection,
                " ifnull(ZJOURNALENTRY.ZIMAGEFILENAME,'')!=''  and ZJOURNAL.ZISMAIN=1  and ZJOURNALENTRY.ztype  in (?,?)  and ifnull(ZJOURNALENTRY.ZISDOWNLOADED,0)!=1   and ifnull(zjournalentry.ZREMOVED,0)=0  and ifnull(ZJOURNALENTRY.zurl,'')!='' " + Journal.userFilterClause(db.context),
                new String[]{"picture", "video"}, null);
    }

    /** Main-journal entries except the given local ids, ordered by time. */
    public static Cursor queryEntriesExcluding(String localId, Database db) {
        // localId is pasted into the not-in list as text, so it must already be a comma-separated
        // list of SQL literals such as 'a','b'. A blank value adds no exclusion and returns every
        // main-journal entry that passes the user filter, removed ones included.
        return db.rawQuery("select  " + PoiSqlColumns.joinColumns(PoiSqlColumns.journalEntryProjection)
                + " from ZJOURNALENTRY left join zjournal on zjournal.zidlocal=ZJOURNALENTRY.ZJOURNALIDLOCAL "
                + poiJoinClause()
                + " where  ZJOURNAL.ZISMAIN=1 " + Journal.userFilterClause(db.context)
                + (!StringUtils.isBlank(localId) ? "  and ZJOURNALENTRY.zidlocal not in (" + localId + ")   " : "")
                + " order by  ZJOURNALENTRY.ztime asc ", (String[]) null);
    }

    /** Adds a map marker for each located main-journal entry until the map view is cancelled. */
    public static List<org.mapsforge.android.maps.c.g> fillMapMarkers(List<org.mapsforge.android.maps.c.g> markers,
            OsmMapView mapView, Database db) {

        // poiJoinClause comes first because the zpicture join refers to zpoi.zpicture, and the
        // translation join uses the language code from AppPreferences. Rows with -500.0 in either
        // coordinate are left out.
        try (Cursor c = db.query("ZJOURNALENTRY",
                poiJoinClause() +
                " left join zpicture on zpicture.zidmtrip=zpoi.zpicture  left join zjournal on zjournal.zidlocal=ZJOURNALENTRY.ZJOURNALIDLOCAL " +
                        SqlFilters.joinPoiTranslation("ZPOI.ZIDMTRIP", AppPreferences.getLanguageCode(db.context)),
                PoiSqlColumns.journalEntryDetailProjection,
                " ZJOURNAL.ZISMAIN=1  and zjournalentry.ZLATITUDE !=-500.0 and zjournalentry.ZLONGITUDE !=-500.0" + Journal.userFilterClause(db.context),
                null, "ZJOURNALENTRY.ztime asc")
        ) {

            // The loop checks mapView.destroyed before each marker, so closing the map stops the
            // filling early and the markers added so far stay in the list; a null cursor adds
            // nothing.
            while (c != null && c.moveToNext() && !mapView.destroyed) {

                TripLocation tripLocation = readEntry(c, db.context);

                AirportPoint place = new AirportPoint(tripLocation);

                org.mapsforge.android.maps.c.g marker = mapView.addPlaceMarker(place);

                // Markers are appended to the caller's list rather than a new one, so entries
                // already in it are kept and the same list object is returned.
                markers.add(marker);
            }

        } catch (Throwable e) {

            ErrorLogger.log(e, false);
        }

        // On an exception, the list holds the markers added before the failing row.
        return markers;
    }

    /** Builds a {@link TripLocation} from a journal entry row. */
    public static TripLocation readEntry(Cursor cr, Context context) {

        // Columns are read by alias, so the cursor must carry the _id, ZTRIPJOURNALENTRY_ and
        // ZJOURNAL_ aliases used below.
        String type = Database.getString(cr, "ZTRIPJOURNALENTRY_ZTYPE");

        // Maps the type by case-insensitive match: picture gives 1, video gives 7, and anything
        // else, including a null type, gives 2. saveEntry maps 1 and 7 back to picture and video
        // and every other code to note.
        int typeValue = "picture".equalsIgnoreCase(type) ?

                1 :

                ("video".equalsIgnoreCase(type) ?

                        7 :

                        2);

        TripLocation entry = new TripLocation(typeValue, Database.getString(cr, "ZJOURNAL_IDLOCAL"));

        // name holds the raw type text, not a title.
        entry.name = type;
        entry.imagePath = Database.getString(cr, "ZTRIPJOURNALENTRY_ZIMAGEFILENAME");
        entry.mediaPath = Database.getString(cr, "ZTRIPJOURNALENTRY_ZVIDEOFILENAME");
        entry.notes = Database.getString(cr, "ZTRIPJOURNALENTRY_ZTEXT");
        entry.categoryId = Database.getInt(cr, "ZTRIPJOURNALENTRY_ZPOIIDMTRIP");
        entry.cityId = Database.getInt(cr, "ZTRIPJOURNALENTRY_ZPOIIDSHARE");
        // visited is true only when the share flag column reads exactly 1; any other value gives
        // false.
        entry.visited = Database.getInt(cr, "ZTRIPJOURNALENTRY_ZSHOULDSHAREONFACEBOOK") == 1;
        entry.typeId = Database.getInt(cr, "ZJOURNAL_ZIDSHARE");
        entry.sortIndex = Database.getInt(cr, "ZTRIPJOURNALENTRY_ZIDSHARE");
        // The entry time (ZTIME) goes both into setDate and into createdAt, while startTime holds
        // ZCREATEDAT and endTime holds ZUPDATEDAT. saveEntry writes createdAt back as the row time
        // and startTime as its creation time.
        entry.setDate(Database.getLong(cr, "ZTRIPJOURNALENTRY_ZTIME"));
        entry.setLatitude(Database.getDouble(cr, "ZTRIPJOURNALENTRY_ZLATITUDE"));
        entry.setLongitude(Database.getDouble(cr, "ZTRIPJOURNALENTRY_ZLONGITUDE"));
        // formattedTime keeps the stored date string; saveEntry reuses it instead of formatting a
        // new one when it is not blank.
        entry.formattedTime = Database.getString(cr, "ZTRIPJOURNALENTRY_ZDATE");
        entry.createdAt = Database.getLong(cr, "ZTRIPJOURNALENTRY_ZTIME");
        entry.endTime = Database.getLong(cr, "ZTRIPJOURNALENTRY_ZUPDATEDAT");
        entry.startTime = Database.getLong(cr, "ZTRIPJOURNALENTRY_ZCREATEDAT");
        // timezone carries the poi's local id, and saveEntry writes it back as poiIdLocal;
        // categoryId, cityId and the creator fields round-trip the same way.
        entry.timezone = Database.getString(cr, "ZTRIPJOURNALENTRY_ZPOIIDLOCAL");


        // pictures and videos get a fixed subject and colour instead of the poi's subject
        if (entry.tripId == 1 || entry.tripId == 7) {

                entry.sourceType = 900002;

                // In this branch flags holds a resolved colour int, while the other branch parses
                // it from a text column.
                entry.flags = ContextCompat.getColor(context, R.color.darkGreyColor);
        } else {

            entry.sourceType = Database.getInt(cr, "ZTRIPJOURNALENTRY_ZSUBJECTIDMTRIP");
            // A missing or non-numeric colour text gives the default 0 passed to
            // StringUtils.toInt.
            entry.flags = StringUtils.toInt(Database.getString(cr, "ZTRIPJOURNALENTRY_ZSBJMC"), 0);

        }

        entry.status = Database.getString(cr, "ZTRIPJOURNALENTRY_ZSBJSMB");
        // uniqueKey comes from the _id alias; saveEntry and removeEntry use it as the entry's
        // local id.
        entry.uniqueKey = Database.getString(cr, "_id");
        entry.regionId = Database.getInt(cr, "ZTRIPJOURNALENTRY_ZCREATORID");
        entry.regionName = Database.getString(cr, "ZTRIPJOURNALENTRY_ZCREATORNAME");


        return entry;
    }

    /** Lists the main-journal entries as journal items, newest first. */
    public static ArrayList<JournalEntry> loadFragmentItems(boolean hideForFragment, Database db, Context context) {

        // Filled in cursor order, newest first; after a failure the list holds the items read
        // before it and is never null.
        ArrayList<JournalEntry> items = new ArrayList<>();

        // Removed entries are excluded here, unlike in queryEntriesExcluding.
        try (Cursor c = db.query("ZJOURNALENTRY",
                poiJoinClause() +
                " left join zpicture on zpicture.zidmtrip=zpoi.zpicture  left join zjournal on zjournal.zidlocal=ZJOURNALENTRY.ZJOURNALIDLOCAL " +
                        SqlFilters.joinPoiTranslation("ZPOI.ZIDMTRIP", AppPreferences.getLanguageCode(db.context)),
                PoiSqlColumns.journalEntryDetailProjection,
                "ZJOURNAL.zismain=1  and ifnull(zjournalentry.ZREMOVED,0)=0 " + Journal.userFilterClause(db.context),
                null, "ZJOURNALENTRY.ztime desc")
        ) {

            ArrayList<String> seenDates = new ArrayList<>();

            DateFormat dateFormat = DateFormatUtils.getDateFormat(db.context);

            while (c != null && c.moveToNext()) {

                // Each JournalEntry is built straight from the current cursor row with the date
                // format, which is created once outside the loop.
                JournalEntry item = new JournalEntry(dateFormat, c, context);

                // Every item gets the same selected value from hideForFragment.
                item.selected = hideForFragment;

                if (!seenDates.contains(item.sectionKey)) {

                    seenDates.add(item.sectionKey);

                }

                items.add(item);

            }

        } catch (Throwable e) {

            ErrorLogger.log(e, false);
        }

        return items;

    }

    /** Copies the picture or video behind {@code uri} to local storage, then saves the entry. */
    public static TripLocation attachMedia(TripLocation t, Uri uri, boolean shouldRequestRating,
            boolean shouldHaveAnalyticsLogged, Database db, Activity a) {

        try {

            // tripId 7 is the video code: the video is copied to mediaPath and a thumbnail is
            // written to imagePath. Every other code treats the uri as a picture and writes it to
            // imagePath.
            if (t.tripId == 7) {

                String path = t.mediaPath;

                try {

                    // A failed copy is only logged, so the steps below still run; the thumbnail
                    // then comes out null when no file exists at the local path.
                    FileUtils.copyStreamToFile(a.getContentResolver().openInputStream(uri),
                            FileStorage.getInstance(a.getApplicationContext()).getFilePath(path),
                            false);

                } catch (Exception e) {

                    ErrorLogger.log(e, false);
                }

                FileStorage storage = FileStorage.getInstance(db.context);

                String localPath = storage.getFilePath(t.mediaPath);

                // A thumbnail is attempted only when the path is non-blank and the file exists;
                // otherwise null is passed on to saveBitmap.
                Bitmap thumbnail = !StringUtils.isBlank(localPath) && new File(localPath).exists() ?

                        ThumbnailUtils.createVideoThumbnail(localPath, MediaStore.Video.Thumbnails.MINI_KIND) :

                        null;

                File thumbnailFile = new File(storage.getFilePath(t.imagePath));

                PictureStore.saveBitmap(thumbnail, thumbnailFile);

            } else {


                String path = t.imagePath;

                PictureStore.saveFromUri(
                        FileStorage.getInstance(a.getApplicationContext()).getFilePath(path),
                        uri,
                        a);
            }

            // The entry row is saved only after the file step returns; anything thrown on the
            // picture path skips the save and ends in the catch.
            return saveEntry(t, shouldRequestRating, shouldHaveAnalyticsLogged, db);

        } catch (Throwable e) {

            ErrorLogger.log(e, false);
        }

        // Reached only on failure, with t returned as passed in; the success path returns the same
        // object through saveEntry.
        return t;

    }

    /** Saves the journal entry row built from {@code data}. */
    public static TripLocation saveEntry(TripLocation data,
            boolean shouldRequestRating,
            boolean shouldHaveAnalyticsLogged, Database db) {

        try {

            Context context = db.context;

            JournalDao dao = DaoFactory.getJournalDao(context);

            JournalEntryData row = new JournalEntryData();

            // sortIndex, which readEntry fills from the entry's share id column, becomes the row's
            // share id.
            row.idShare = data.sortIndex;

            row.sourceId = data.sourceId;
            row.journalIdShare = data.typeId;
            // The type text is chosen from tripId: 1 gives picture, 7 gives video, and any other
            // code gives note, so a code of 2 from readEntry is saved as note.
            row.entryType = data.tripId == 1 ?

                    "picture" :

                    (data.tripId == 7 ?
                            "video" :
                            "note");

            row.longitude = data.getLongitude();
            row.latitude = data.getLatitude();
            row.text = data.notes;
            row.imageFileName = data.imagePath;
            row.videoFileName = data.mediaPath;

            long now = System.currentTimeMillis();

            // Values of 0 or 1 count as unset and are replaced by the current time; for example,
            // createdAt 0 saves now, while createdAt 5000 is kept as it is.
            row.time = data.createdAt > 1 ? data.createdAt : now;

            // An empty date falls back to now, formatted by DateFormats.dateFormat, the same
            // formatter updateNoteText uses for ZDATE.
            row.date = !StringUtils.isBlank(data.formattedTime) ? data.formattedTime
                    : DateFormats.dateFormat().format(now);
            // A blank uniqueKey gets a freshly generated id for the row only, and data itself is
            // not changed; a non-blank key is kept as the row's local id.
            row.idLocal = StringUtils.isBlank(data.uniqueKey) ? StringUtils.generateId() : data.uniqueKey;

            row.createdAt = data.startTime > 1 ? data.startTime : now;
            row.updatedAt = now;
            // Each save marks the row as not synced and new, whether data came from readEntry or
            // was built fresh.
            row.synced = false;
            row.isNew = true;
            // isNote is true for every code except 1 and 7, matching the note branch of entryType.
            row.isNote = data.tripId != 1 && data.tripId != 7;
            row.poiId = data.categoryId;
            row.userPoiId = data.cityId;
            row.poiIdLocal = data.timezone;
            row.creatorId = data.regionId;
            row.creatorName = data.regionName;


            boolean saved = dao.save(row, true);

            // The rating prompt and the analytics event follow only a save that dao.save reports
            // as done; a failed save still returns data and logs nothing.
            if (saved) {

                if (shouldRequestRating) {

                    RatingHelper.requestRating(context);
                }

                if (shouldHaveAnalyticsLogged) {

                    // A linked poi (categoryId above 0) logs checkin whatever the type, so a
                    // picture with categoryId 5 logs checkin. Otherwise codes 2, 1 and 7 give
                    // note, picture and video, and any other code gives null and no event.
                    String type = data.categoryId > 0 ?

                            "checkin" :

                            (data.tripId == 2 ?
                                    "note" :
                                    (data.tripId == 1 ?
                                            "picture" :
                                            (data.tripId == 7 ?
                                                    "video" :
                                                    null)));

                    if (!StringUtils.isBlank(type)) {

                        EventAnalytics.logEvent(context, "create_item",
                                new AnalyticsParams().put("type", type).put("item_category", "journal").bundle);
                    }
                }
            }

        } catch (Throwable e) {

            ErrorLogger.log(e, false);
        }

        // data is returned as passed in, on success and on failure alike.
        return data;

    }

    /** Main-journal pictures and videos that are not removed, oldest first. */
    public static ArrayList<TripLocation> queryMediaEntries(Database db) {

        ArrayList<TripLocation> items = new ArrayList<>();

        // Only picture and video rows that are not removed are read, oldest first; each row goes
        // through readEntry, so every item carries code 1 or 7.
        try (Cursor c = db.query("ZJOURNALENTRY",
                "left join zjournal on zjournal.zidlocal=ZJOURNALENTRY.ZJOURNALIDLOCAL " + poiJoinClause(),
                PoiSqlColumns.journalEntryProjection,
                "ZJOURNAL.zismain=1  and ZJOURNALENTRY.ztype in (?,?)  and ifnull(zjournalentry.ZREMOVED,0)=0 " + Journal.userFilterClause(db.context),
                new String[]{"picture", "video"}, "ZJOURNALENTRY.ztime asc")) {

            while (c != null && c.moveToNext()) {

                TripLocation loc = readEntry(c, db.context);

                items.add(loc);
            }

        } catch (Throwable e) {

            ErrorLogger.log(e, false);
        }

        return items;

    }

    /** First main-journal note linked to the poi with the given primary key. */
    public static TripLocation findNoteByPoi(int poiId, Database db) {

        try {

            // The poi is matched on zpoi.z_pk through poiJoinClause, so an entry linked by mtrip
            // id, share id or local poi id can match. poiId is an int, so the pasted clause always
            // holds a plain number. Removed notes are not filtered out.
            Cursor c = db.query("ZJOURNALENTRY",
                    "left join zjournal on zjournal.zidlocal=ZJOURNALENTRY.ZJOURNALIDLOCAL " + poiJoinClause(),
                    PoiSqlColumns.journalEntryProjection,
                    "ZJOURNAL.ZISMAIN=1  and zpoi.z_pk = " + poiId + " and zjournalentry.ztype= ? " + Journal.userFilterClause(db.context),
                    new String[]{"note"}, "ZJOURNALENTRY.ztime asc");

            try {

                if (c != null && c.moveToFirst()) {

                    TripLocation entry = readEntry(c, db.context);

                    // Only a positive time is shifted, so a createdAt of 0 or below is returned as
                    // stored.
                    if (entry.createdAt > 0L) {

                        entry.createdAt = DateUtils.shiftByOffset(entry.createdAt, true);

                    }

                    return entry;
                }

            } finally {

                // The finally closes the cursor on the early return as well as when no row
                // matched.
                if (c != null) {
                    c.close();
                }

            }

        } catch (Throwable e) {

            ErrorLogger.log(e, false);
        }

        return null;

    }

    /** Image file names of the entries with the given local ids. */
    public static Cursor queryImageNames(String[] ids, Database db) {

        // The ids are joined into the IN list as text, so their quoting comes from
        // StringUtils.join. Rows come back ordered by time, not in the order of ids. The _id alias
        // supplies the column an Android CursorAdapter requires.
        return db.query("ZJOURNALENTRY",
                new String[]{"ZIDLOCAL as _id", "ZIMAGEFILENAME"},
                "ZIDLOCAL in (" + StringUtils.join(ids) + ")",
                null,
                "ZJOURNALENTRY.ztime asc");

    }

    /** Main-journal pictures that are not removed, newest first. */
    public static Cursor queryPictureEntries(Database db) {

        // Rows count as removed only when zremoved is exactly 1; null and any other value are
        // kept. The single placeholder is bound to picture, so videos are left out even though
        // they also carry an image file name.
        String query = " select  " +

                "ZJOURNALENTRY.ZIDLOCAL as _id" +
                ",ZJOURNALENTRY.ZIMAGEFILENAME " +
                ",ZJOURNALENTRY.ZCREATORID as ZJOURNALENTRY_ZCREATORID " +
                " from ZJOURNALENTRY " +

                " left join zjournal on zjournal.zidlocal=ZJOURNALENTRY.ZJOURNALIDLOCAL " +

                " where  ZJOURNAL.ZISMAIN=1 " +
                " AND ifnull(ZJOURNALENTRY.zremoved,0)!=1 " +
                " AND ifnull(ZJOURNALENTRY.ZIMAGEFILENAME,'')!='' " +
                " and ZJOURNALENTRY.ztype = ? " + Journal.userFilterClause(db.context) +

                (" order by " +

                        " ZJOURNALENTRY.ztime desc "

                );

        // The caller owns and must close the returned cursor, and errors are not caught here.
        return db.rawQuery(query, new String[]{"picture"});
    }


    /**
     * Updates the time, date and text of an entry.
     */
    public static boolean updateNoteText(String entryId, String text, long time, Database db) {

        // A blank id returns false before any database work.
        if (StringUtils.isBlank(entryId)) {
            return false;
        }

        ContentValues values = new ContentValues();

        values.put("ZTIME", time);

        // ZDATE is derived from the same time as ZTIME, so a time moved past midnight changes both
        // the time and the date.
        values.put("ZDATE", DateFormats.dateFormat().format(time));

        values.put("ztext", text);

        // Clearing ZISSYNC and stamping ZUPDATEDAT marks the row as changed, the same state
        // saveEntry gives a new row with synced false.
        values.put("ZISSYNC", 0);

        values.put("ZUPDATEDAT", System.currentTimeMillis());

        // True when at least one row with that local id was updated; an unknown id gives false.
        return db.update("ZJOURNALENTRY", "zidlocal = ? ", values, new String[]{entryId}) > 0;
    }


    /**
     * Marks an entry as uploaded.
     */
    public static boolean markUploaded(String id, Database db) {

        if (StringUtils.isBlank(id)) {
            return false;
        }

        ContentValues cv = new ContentValues();

        // Setting the flag to 1 drops the entry from queryNotUploadedMedia, which keeps only rows
        // whose flag is not 1.
        cv.put("ZISUPLOADED", 1);

        return db.update("ZJOURNALENTRY", "zidlocal = ? ", cv, new String[]{id}) > 0;

    }

    /**
     * Main-journal entries linked to the poi with the given primary key.
     */
    public static Cursor queryEntriesForPoi(int poiId, Database db) {

        String[] projection = new String[]{
                "ZJOURNALENTRY.ZIDLOCAL  as _id",
                "ZJOURNALENTRY.ZTYPE  as ZTRIPJOURNALENTRY_ZTYPE",
                "ZJOURNALENTRY.ZIMAGEFILENAME as ZTRIPJOURNALENTRY_ZIMAGEFILENAME"};

        // Uses the same three-way poi match as poiJoinClause, without the zsubject join, since
        // only entry columns are selected.
        String join = "left join zjournal on zjournal.zidlocal=ZJOURNALENTRY.ZJOURNALIDLOCAL " +

                " LEFT JOIN zpoi ON ifnull(ZJOURNALENTRY.zpoiidmtrip, -1) > 0 " +
                " AND zpoi.zidmtrip = ZJOURNALENTRY.zpoiidmtrip " +


                " OR ifnull(ZJOURNALENTRY.zpoiidshare, -1) > 0 " +
                " AND ifnull(ZJOURNALENTRY.zpoiidmtrip, -1) < 1" +
                " AND zpoi.zidshare = ZJOURNALENTRY.zpoiidshare " +


                " OR ifnull(ZJOURNALENTRY.zpoiidshare, -1) < 1" +
                " AND  ifnull(ZJOURNALENTRY.zpoiidmtrip, -1) < 1 " +
                " AND  ifnull(ZJOURNALENTRY.ZPOIIDLOCAL, '') != '' " +
                " AND zpoi.zidlocal = ZJOURNALENTRY.ZPOIIDLOCAL ";

        try {
            // poiId is pasted in as a number. A poi with no linked entries gives an empty cursor,
            // while a failure gives null.
            String clause = "ZJOURNAL.zismain=1 " + Journal.userFilterClause(db.context) + " and zpoi.z_pk= " + poiId;

            return db.query("ZJOURNALENTRY", join, projection, clause, null, "ZJOURNALENTRY.ztime asc");
        } catch (Throwable e) {
            ErrorLogger.log(e, false);
        }

        return null;
    }

    /**
     * Gets the journal entry with the given image file as a {@link Picture}.
     */
    public static Picture findByImageFileName(String file, Database db) {


        // The aliases match the ones readEntry uses, but the row is mapped to a Picture directly
        // here. There is no join, so the entry may come from any journal and may be removed.
        String[] projection = new String[]{
                "ZJOURNALENTRY.ZIDLOCAL as _id",
                "ZJOURNALENTRY.ZLONGITUDE as ZTRIPJOURNALENTRY_ZLONGITUDE",
                "ZJOURNALENTRY.ZLATITUDE as ZTRIPJOURNALENTRY_ZLATITUDE",
                "ZJOURNALENTRY.ZCREATEDAT as ZTRIPJOURNALENTRY_ZCREATEDAT",
                "ZJOURNALENTRY.ZIMAGEFILENAME as ZTRIPJOURNALENTRY_ZIMAGEFILENAME",
                "ZJOURNALENTRY.ZTEXT as ZTRIPJOURNALENTRY_ZTEXT",
                "ZJOURNALENTRY.ZTIME as ZTRIPJOURNALENTRY_ZTIME",
                "ZJOURNALENTRY.ZIDSHARE as ZTRIPJOURNALENTRY_ZIDSHARE",
                "ZJOURNALENTRY.ZCREATORID as ZTRIPJOURNALENTRY_ZCREATORID"};

        try {

            Cursor cr = db.query("ZJOURNALENTRY",
                    projection,
                    "ZJOURNALENTRY.ZIMAGEFILENAME = ? ",
                    new String[]{file},
                    null);

            try {

                // Only the first matching row is used.
                if (cr != null && cr.moveToFirst()) {

                    Picture picture = new Picture();
                    picture.extraKey = Database.getString(cr, "_id");
                    picture.imageFileName = Database.getString(cr, "ZTRIPJOURNALENTRY_ZIMAGEFILENAME");
                    picture.setLatitude(Database.getDouble(cr, "ZTRIPJOURNALENTRY_ZLATITUDE"));
                    picture.setLongitude(Database.getDouble(cr, "ZTRIPJOURNALENTRY_ZLONGITUDE"));
                    picture.createdAt = Database.getLong(cr, "ZTRIPJOURNALENTRY_ZCREATEDAT");
                    // dateMillis is shifted by the offset while createdAt stays as stored.
                    picture.dateMillis = DateUtils.shiftByOffset(Database.getLong(cr, "ZTRIPJOURNALENTRY_ZTIME"), true);
                    picture.caption = Database.getString(cr, "ZTRIPJOURNALENTRY_ZTEXT");
                    picture.shareId = Database.getInt(cr, "ZTRIPJOURNALENTRY_ZIDSHARE");
                    // rank takes the creator id column, and shareId takes the entry's share id.
                    picture.rank = Database.getInt(cr, "ZTRIPJOURNALENTRY_ZCREATORID");

                    return picture;
                }

            } finally {

                if (cr != null) {
                    cr.close();
                }
            }

        } catch (Throwable e) {

            ErrorLogger.log(e, false);
        }

        return null;
    }


    /**
     * Entry with the given local id, with its time shifted by the offset.
     */
    public static TripLocation findByLocalId(String id, Database db) {

        // A blank id returns null without querying.
        if (StringUtils.isBlank(id)) {
            return null;
        }

        try {

            String where = "ZJOURNALENTRY.zidlocal = ? ";

            // Only poiJoinClause is joined, with no main-journal, user or zremoved filter, so any
            // entry with that local id is found, removed or not.
            Cursor cr = db.query("ZJOURNALENTRY", poiJoinClause(), PoiSqlColumns.journalEntryProjection, where, new String[]{id},
                    "ZJOURNALENTRY.ztime asc");

            try {

                if (cr != null && cr.moveToFirst()) {

                    TripLocation item = readEntry(cr, db.context);

                    // Only a positive time is shifted; other values stay as stored.
                    if (item.createdAt > 0L) {
                        item.createdAt = DateUtils.shiftByOffset(item.createdAt, true);
                    }

                    return item;

                }

            } finally {

                if (cr != null)
                    cr.close();
            }

        } catch (Throwable e) {

            ErrorLogger.log(e, false);
        }

        return null;
    }

    /**
     * Deletes the entry's image file and flags the entry with the given local id as removed.
     */
    public static boolean markRemoved(String id, Database db) {

        // The entry is read first so that its image file can be deleted before the flag is set. If
        // the lookup returns null, no file is deleted and the update still runs.
        TripLocation row = findByLocalId(id, db);

        if (row != null) {

            deleteImageFile(db.context, row.imagePath);

        }

        ContentValues values = new ContentValues();

        values.put("zremoved", "1");

        values.put("ZUPDATEDAT", System.currentTimeMillis());

        // True when a row with that local id changed. The row stays in the table, and readers that
        // test zremoved skip it from then on.
        return db.update("ZJOURNALENTRY", " ZJOURNALENTRY.zidlocal=? ", values, new String[]{id}) > 0;
    }

    /**
     * First entry with the given {@code imageFileName}.
     */
    public static TripLocation findFirstByImageFile(String imageFileName, Database db) {

        try {

            String where = "ZJOURNALENTRY.ZIMAGEFILENAME = ? ";

            // The lookup is ordered by time and only the first row is read, so when several
            // entries share one file the oldest is returned. Like findByLocalId, it applies no
            // journal, user or removed filter.
            Cursor cr = db.query("ZJOURNALENTRY",
                    poiJoinClause(),
                    PoiSqlColumns.journalEntryProjection,
                    where,
                    new String[]{imageFileName},
                    "ZJOURNALENTRY.ztime asc ");

            try {

                if (cr != null && cr.moveToFirst()) {

                    return readEntry(cr, db.context);

                }

            } finally {

                if (cr != null)
                    cr.close();
            }

        } catch (Throwable e) {

            ErrorLogger.log(e, false);
        }

        return null;

    }

    /**
     * Delete the local image identified by {@code imageFileName}
     */
    public static boolean deleteImageFile(Context c, String imageFileName) {

        // A blank name returns false without touching storage.
        if (StringUtils.isBlank(imageFileName))
            return false;

        FileStorage storage = FileStorage.getInstance(c);

        File file = new File(storage.getFilePath(imageFileName));

        // True when the file is gone afterwards, either because it never existed or because the
        // delete succeeded; false only when an existing file could not be deleted.
        return !file.exists() || file.delete();
    }

    /**
     * Flags the entry with the given image file as removed and returns its local id, or null.
     */
    public static String removeEntry(String imageFileName, Database db) {

        // Finds the oldest entry with that image file, deletes its file, then flags only that
        // entry by local id. For example, with two rows on photo.jpg, only the older one is
        // flagged.
        TripLocation loc = JournalQueries.findFirstByImageFile(imageFileName, db);

        if (loc != null) {

            JournalQueries.deleteImageFile(db.context, loc.imagePath);

            ContentValues values = new ContentValues();

            values.put("zremoved", "1");
            values.put("ZUPDATEDAT", System.currentTimeMillis());

            // The local id is returned only when the update changed a row, so null means either
            // that no entry was found or that nothing changed.
            return db.update("ZJOURNALENTRY", "ZJOURNALENTRY.zidlocal=?", values, new String[]{loc.uniqueKey}) > 0 ? loc.uniqueKey : null;

        }

        return null;
    }


    /**
     * Sets the location of the entries with the given image file.
     */
    public static boolean updateLocation(String imageFileName, double latitude, double longitude, Database db) {

        ContentValues cv = new ContentValues();

        cv.put("ZLATITUDE", latitude);

        cv.put("ZLONGITUDE", longitude);

        // Every row with that image file name is updated, not just one; the result is true when at
        // least one row changed.
        return db.update("ZJOURNALENTRY", " ZIMAGEFILENAME = ? ", cv, new String[]{imageFileName}) > 0;

    }

    /**
     * Sets the downloaded flag of the entries with the given image file.
     */
    public static void updateDownloaded(String file, boolean downloaded, Database db) {

        ContentValues values = new ContentValues();

        values.put("ZISDOWNLOADED", downloaded ? 1 : 0);

        String where = "ZIMAGEFILENAME = ? ";

        // String.valueOf turns a null file into the text "null", which matches only a row with
        // that exact name; the update count is ignored.
        db.update("ZJOURNALENTRY", where, values, new String[]{String.valueOf(file)});
    }

    /**
     * Stores a downloaded journal media file under its name among the user's files and flags its
     * entries downloaded. The body is written to a side file first, since it may be read from the
     * very file it replaces. False when there is no body or the write failed.
     */
    public static boolean saveMedia(String fileName, okhttp3.ResponseBody body, Database db) {
        if (body == null || StringUtils.isBlank(fileName)) {
            return false;
        }
        String path = FileStorage.getInstance(db.context).getFilePath(fileName);
        File part = new File(path + ".part");
        try {
            FileUtils.copyStreamToFile(body.byteStream(), part.getPath(), false);
            File target = new File(path);
            // Java groups this as (exists and delete fails) or (rename fails). An old file that
            // cannot be deleted returns false without trying the rename; otherwise the result
            // depends on renameTo.
            if (target.exists() && !target.delete() || !part.renameTo(target)) {
                return false;
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
            // After a failed copy, the side file is deleted so that the partial body does not stay
            // beside the target.
            part.delete();
            return false;
        } finally {
            // The body is closed on every path past the null check, including the early false
            // return above.
            body.close();
        }
        // The downloaded flag is set only after the rename succeeded, so queryNotDownloadedMedia
        // keeps listing a file until it is in place.
        updateDownloaded(fileName, true, db);
        return true;
    }

    private static String poiJoinClause() {

        // SQL binds AND tighter than OR, so the condition forms three mutually exclusive
        // alternatives: match by mtrip id when it is above 0, by share id when only that is above
        // 0, and by local poi id when neither is above 0 and the local id is non-empty. Null ids
        // count as -1. For example, mtrip null and share 42 match the zpoi row with zidshare 42.
        // The subject join then adds the poi's subject.
        return " LEFT JOIN zpoi ON ifnull(ZJOURNALENTRY.zpoiidmtrip, -1) > 0 " +
                " AND zpoi.zidmtrip = ZJOURNALENTRY.zpoiidmtrip " +


                " OR ifnull(ZJOURNALENTRY.zpoiidshare, -1) > 0 " +
                " AND ifnull(ZJOURNALENTRY.zpoiidmtrip, -1) < 1" +
                " AND zpoi.zidshare = ZJOURNALENTRY.zpoiidshare " +


                " OR ifnull(ZJOURNALENTRY.zpoiidshare, -1) < 1" +
                " AND  ifnull(ZJOURNALENTRY.zpoiidmtrip, -1) < 1 " +
                " AND  ifnull(ZJOURNALENTRY.ZPOIIDLOCAL, '') != '' " +
                " AND zpoi.zidlocal = ZJOURNALENTRY.ZPOIIDLOCAL " +

                " left join zsubject on zpoi.zsubject=zsubject.zidmtrip ";

    }

}
