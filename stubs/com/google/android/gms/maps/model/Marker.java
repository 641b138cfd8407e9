/*
 * Stand-in for the maps of Google Play services (com.google.android.gms.maps, play-services-maps), whose
 * host program these machines lack: the library only shows its "needs Google Play services" notice.
 * Only the members the app calls; the map keeps what is put on it and draws nothing.
 * A marker on the map, made from its options; remove() takes it off the map.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> map;
    private final LatLng position;
    private final String title;
    private final String snippet;

    /** Made by the map, which keeps its markers in the list. */
    public Marker(MarkerOptions options, List<Marker> map) {
        this.map = map;
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    /** Nothing is drawn: the anchor places no info window. */
    public void setInfoWindowAnchor(float u, float v) {
    }

    /** Nothing is drawn: the info window shows no view. */
    public void showInfoWindow() {
    }

    public void remove() {
        map.remove(this);
    }
}
