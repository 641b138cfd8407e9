package com.velbevik.dao.model.entity;

/**
 * A queued media download of a guide (e.g. a POI picture): what it is (type, itemId, guideId),
 * where it goes (path), its status and whether it is done; createdAt is a timestamp.
 */
public class MediaRecord {
    public String type;
    public int itemId;
    public String guideId;
    public String path;
    public int status;
    public boolean done;
    public long createdAt;
}
