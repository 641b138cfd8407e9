package com.velbevik.dao.model;

/**
 * A user's review of a POI (a ZREVIEW row): the POI's name and share id, the rating (1 to 5) and
 * text the user gave, who wrote it and when (milliseconds, UTC).
 */
public class UserReview {
    public int id;
    public String name;
    public String text;
    public float rating;
    public int poiIdShare;
    public long user_id;
    public long voyage_id;
    public long createdAt;
    public long updatedAt;
}
