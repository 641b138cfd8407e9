package com.velbevik.dao.model.journal;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A journal entry (a ZJOURNALENTRY row) as read from or written to the database, and as the
 * journal sync sends it: a picture, video or note, with its place, its POI, its text and media
 * files, its dates (milliseconds) and who wrote it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JournalEntryData {
    @JsonProperty("id_local")
    public String idLocal;
    @JsonProperty("id")
    public int idShare;
    public String journalIdLocal;
    @JsonProperty("journal_id")
    public int journalIdShare;
    /** Where the picture or video was imported from. */
    public String sourceId;
    /** "picture", "video" or "note". */
    @JsonProperty("type")
    public String entryType;
    public boolean isNote;
    @JsonProperty("text")
    public String text;
    @JsonProperty("latitude")
    public double latitude;
    @JsonProperty("longitude")
    public double longitude;
    @JsonProperty("image_file_name")
    public String imageFileName;
    @JsonProperty("video_file_name")
    public String videoFileName;
    @JsonProperty("poi_id")
    public int poiId;
    @JsonProperty("user_poi_id")
    public int userPoiId;
    @JsonProperty("user_poi_local_id")
    public String poiIdLocal;
    /** The entry's day, as formatted text. */
    @JsonIgnore
    public String date;
    /** When the entry was taken. */
    @JsonProperty("date")
    public long time;
    @JsonProperty("created_at")
    public long createdAt;
    @JsonProperty("updated_at")
    public long updatedAt;
    @JsonProperty("creator_id")
    public int creatorId;
    @JsonProperty("creator_name")
    public String creatorName;
    public boolean synced;
    public boolean isNew;
    public boolean isDownloaded;

    /** The sync sends its times in seconds (Journal.exportJournal); they are kept in milliseconds. */
    @JsonProperty("date")
    void setTimeSeconds(long seconds) {
        time = seconds * 1000;
    }

    @JsonProperty("created_at")
    void setCreatedAtSeconds(long seconds) {
        createdAt = seconds * 1000;
    }

    @JsonProperty("updated_at")
    void setUpdatedAtSeconds(long seconds) {
        updatedAt = seconds * 1000;
    }
}
