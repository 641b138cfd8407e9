/*
 * Stand-in for the google-maps-clustering library (net.sharewire.googlemapsclustering, with the names
 * the shrinker gave it), which is not served; only the members the app calls.
 * e: makes the marker icons; subclasses give each item's icon.
 */
package net.sharewire.googlemapsclustering;

import android.content.Context;

import com.google.android.gms.maps.model.BitmapDescriptor;

public class e<T extends b_2> {

    private g iconStyle;

    public e(Context context) {
    }

    /** The icon of an item; null gives the map's default marker. */
    public BitmapDescriptor a(b_2 item) {
        return null;
    }

    public void a(g iconStyle) {
        this.iconStyle = iconStyle;
    }
}
