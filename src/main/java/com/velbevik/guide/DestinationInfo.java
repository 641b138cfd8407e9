package com.velbevik.guide;

/**
 * What the cruise itinerary map shows for one destination (port of call) in its balloon: the
 * destination's point, the day, a title, the arrival/departure text and a picture.
 */
public class DestinationInfo extends org.mapsforge.a.a.a_2 {
    public int poiId;
    public String dayNumber;
    public String title;
    public CharSequence text;
    public CharSequence dateRange;
    public String imageUrl;

    public DestinationInfo(double latitude, double longitude) {
        super(latitude, longitude);
    }
}
