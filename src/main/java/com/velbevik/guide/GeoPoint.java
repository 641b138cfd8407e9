/*
 * Holds a map point's position, set through the inherited latitude and longitude setters, together
 * with the marker and balloon values the map code fills in. The constructors start it at 0,0, at
 * given coordinates, or from a Poi's id, subject, name and position. setLocation and getLocation
 * convert to and from Android Location.
 */
package com.velbevik.guide;

import android.location.Location;


/** A point shown on a map: its position plus what the marker and balloon display. */
public class GeoPoint extends org.mapsforge.a.a.a_2 {
    /**
     * The Poi constructor gives id and poiId the same value.
     */
    public int id;
    public int poiId;
    public int subjectId;
    public int modelId;
    public int itemId;
    public int layerId;
    public int markerId;
    public int pictureId;
    public int sourceType;
    public int flags;
    public int type;
    public int category;
    public int subcategory;
    public int color;
    public int mainColor;
    public int selectedColor;
    public int markerColor;
    public int markerType;
    public int markerStyle;
    public int placeholder;
    public float rating;
    public boolean showRating;
    public boolean numbered;
    public boolean isGroup;
    public boolean cityArea;
    public String name;
    public String title;
    public String label;
    public String symbol;
    public String icon;
    public String markerIcon;
    public String status;
    public String guide;
    public String categoryName;
    public String picture;
    public String imagePath;
    public String imageName;
    public String imageUrl;
    public String pictureUrl;
    public String hasYelp;

    public GeoPoint() {
        // Stays at 0,0 until setLocation or the setters move it.
        super(0d, 0d);
    }

    public GeoPoint(double latitude, double longitude) {
        super(latitude, longitude);
    }

    /** A map point for a place, keeping its id, name and position. */
    public GeoPoint(Poi poi) {
        this(poi.getLatitude(), poi.getLongitude());
        id = poi.id;
        poiId = poi.id;
        subjectId = poi.subjectId;
        // title copies the name.
        name = poi.name;
        title = poi.name;
    }

    public void setLocation(Location location) {
        // Only latitude and longitude are taken; the Location's altitude, accuracy and time are
        // dropped.
        setLatitude(location.getLatitude());
        setLongitude(location.getLongitude());
    }

    /** The position as a Location. */
    public Location getLocation() {
        return b(getLatitude(), getLongitude());
    }
}
