package com.velbevik.view.fragment.journal.model;

/**
 * One row of the journal list. viewType picks the row: 0 section header (headerText), 1 picture,
 * 2 note, 3 POI picture, 4 picture with comment, 5 publish header, 7 video, 22 POI note. Rows with
 * the same sectionKey (the entry's day) share a sticky date header.
 */
public class JournalEntry {
    public int viewType;
    public String sectionKey;
    public String headerText;
    public String dateText;

    public String idLocal;
    public int idShare;
    public int journalIdShare;
    public int creatorId;
    public boolean shared;
    public int state;
    public int position;
    public long createdAt;
    public long updatedAt;

    public String title;
    public String text;
    public String imageFileName;
    public String videoFileName;
    /** Presigned download url of the picture when it is only on the server. */
    public String presigned_url;

    public int poiId;
    public String subjectIcon;
    public int poiPictureId;
    public String poiPictureName;
}
