package com.velbevik.view.fragment.journal.model;

import android.content.Context;
import android.database.Cursor;

import com.velbevik.database.Database;
import com.velbevik.tools.StringUtils;

import java.text.DateFormat;

/**
 * One row of the journal list, read from a ZJOURNALENTRY row of the entry detail projection
 * (PoiSqlColumns.journalEntryDetailProjection). viewType picks the row: 0 section header
 * (headerText), 1 picture, 2 note, 3 POI picture, 4 picture with comment, 5 publish header,
 * 7 video, 22 POI note. Rows with the same sectionKey (the entry's formatted day) share a sticky
 * date header; dateText is the entry's time of day.
 */
public class JournalEntry {
    public int viewType;
    public String sectionKey;
    public String headerText;
    public String dateText;
    public boolean selected;

    public String idLocal;
    public int idShare;
    public int journalIdShare;
    public int creatorId;
    public boolean shared;
    public int state;
    public int position;
    public long createdAt;
    public long updatedAt;

    /** The POI's name for POI entries. */
    public String title;
    public String text;
    public String imageFileName;
    public String videoFileName;
    /** Download url of the picture when it is only on the server. */
    public String presigned_url;

    public int poiId;
    public String subjectIcon;
    public int poiPictureId;
    public String poiPictureName;

    public JournalEntry(DateFormat dateFormat, Cursor cursor, Context context) {
        idLocal = Database.getString(cursor, "_id");
        position = cursor.getPosition();
        idShare = Database.getInt(cursor, "ZTRIPJOURNALENTRY_ZIDSHARE");
        journalIdShare = Database.getInt(cursor, "ZJOURNAL_ZIDSHARE");
        creatorId = Database.getInt(cursor, "ZTRIPJOURNALENTRY_ZCREATORID");
        shared = Database.getLong(cursor, "ZTRIPJOURNALENTRY_ZSHAREDAT") > 0;
        state = Database.getInt(cursor, "ZTRIPJOURNALENTRY_ZISSYNC");
        createdAt = Database.getLong(cursor, "ZTRIPJOURNALENTRY_ZCREATEDAT");
        updatedAt = Database.getLong(cursor, "ZTRIPJOURNALENTRY_ZUPDATEDAT");
        title = Database.getString(cursor, "ZTRIPJOURNALENTRY_ZPOINAME");
        text = Database.getString(cursor, "ZTRIPJOURNALENTRY_ZTEXT");
        imageFileName = Database.getString(cursor, "ZTRIPJOURNALENTRY_ZIMAGEFILENAME");
        videoFileName = Database.getString(cursor, "ZTRIPJOURNALENTRY_ZVIDEOFILENAME");
        presigned_url = Database.getString(cursor, "ZTRIPJOURNALENTRY_ZURL");
        poiId = Database.getInt(cursor, "ZTRIPJOURNALENTRY_ZPOIIDMTRIP");
        subjectIcon = Database.getString(cursor, "ZTRIPJOURNALENTRY_ZSBJSMB");
        poiPictureId = Database.getInt(cursor, "ZTRIPJOURNALENTRY_ZIMAGEIMTRIP");
        poiPictureName = Database.getString(cursor, "ZTRIPJOURNALENTRY_ZIMAGEPOIFILENAME");

        long time = Database.getLong(cursor, "ZTRIPJOURNALENTRY_ZTIME");
        if (time <= 0) {
            time = createdAt;
        }
        sectionKey = dateFormat.format(time);
        dateText = android.text.format.DateFormat.getTimeFormat(context).format(time);

        boolean withPoi = poiId > 0 || Database.getInt(cursor, "ZTRIPJOURNALENTRY_ZPOIIDSHARE") > 0
                || !StringUtils.isEmpty(Database.getString(cursor, "ZTRIPJOURNALENTRY_ZPOIIDLOCAL"));
        String type = Database.getString(cursor, "ZTRIPJOURNALENTRY_ZTYPE");
        if ("video".equalsIgnoreCase(type)) {
            viewType = 7;
        } else if ("picture".equalsIgnoreCase(type)) {
            viewType = withPoi ? 3 : (StringUtils.isEmpty(text) ? 1 : 4);
        } else {
            viewType = withPoi ? 22 : 2;
        }
    }
}
