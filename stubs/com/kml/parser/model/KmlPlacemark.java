/*
 * Stand-in for the KML parser library the app was built with (com.kml.parser), which is not served;
 * only the members the app calls. One placemark of a KML document.
 */
package com.kml.parser.model;

public class KmlPlacemark {

    /** The placemark's coordinate tuples, "lon,lat[,alt]" separated by single spaces; empty when it has none. */
    public String coordinates;
}
