/*
 * Stand-in for the KML parser library the app was built with (com.kml.parser), which is not served;
 * only the members the app calls. Reads the placemarks of a KML document with Android's pull parser.
 */
package com.kml.parser.model;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

public class KmlDocument {

    /** The document's placemarks, in document order. */
    public final List<KmlPlacemark> placemarks = new ArrayList<>();

    /**
     * Reads a KML document and closes the stream. A malformed document throws
     * IllegalArgumentException, a read error UncheckedIOException.
     */
    public static KmlDocument parse(InputStream in) {
        KmlDocument document = new KmlDocument();
        try (InputStream input = in) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(input, null);
            KmlPlacemark placemark = null;
            StringBuilder coordinates = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                String name = localName(parser.getName());
                if (event == XmlPullParser.START_TAG) {
                    if ("Placemark".equals(name)) {
                        placemark = new KmlPlacemark();
                        coordinates = new StringBuilder();
                    } else if (placemark != null && "coordinates".equals(name)) {
                        // Tuples are "lon,lat[,alt]" separated by any white space; they are kept
                        // separated by single spaces, and the tuples of all geometries of the
                        // placemark are joined.
                        String text = parser.nextText().trim();
                        if (!text.isEmpty()) {
                            if (coordinates.length() > 0) {
                                coordinates.append(' ');
                            }
                            coordinates.append(text.replaceAll("\\s+", " "));
                        }
                    }
                } else if (event == XmlPullParser.END_TAG && "Placemark".equals(name) && placemark != null) {
                    placemark.coordinates = coordinates.toString();
                    document.placemarks.add(placemark);
                    placemark = null;
                }
            }
        } catch (XmlPullParserException e) {
            throw new IllegalArgumentException("Malformed KML document", e);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return document;
    }

    private static String localName(String name) {
        if (name == null) {
            return null;
        }
        int colon = name.indexOf(':');
        return colon < 0 ? name : name.substring(colon + 1);
    }
}
