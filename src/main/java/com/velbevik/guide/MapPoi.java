package com.velbevik.guide;

/**
 * A safety point on the map: its position, the key it is cached under and the score texts its
 * balloon shows.
 */
public class MapPoi extends GeoPoint {

    /** The key the point is cached under (the safety row's "_id"). */
    public String id;
    public int rowId;
    public int score;
    public String scoreText;
    public Double compositeScore;
    public String compositeTitle;
    public String balloonData;
    public String locationText;

    public MapPoi(double latitude, double longitude) {
        super(latitude, longitude);
    }
}
