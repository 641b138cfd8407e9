/*
 * Stand-in for the maps of Google Play services (com.google.android.gms.maps, play-services-maps), whose
 * host program these machines lack: the library only shows its "needs Google Play services" notice.
 * Only the members the app calls; the map keeps what is put on it and draws nothing.
 * A circle on the map; remove() takes it off the map.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {

    private final List<Circle> map;

    /** Made by the map, which keeps its circles in the list. */
    public Circle(CircleOptions options, List<Circle> map) {
        this.map = map;
    }

    public void remove() {
        map.remove(this);
    }
}
