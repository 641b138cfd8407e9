/*
 * Stand-in for the google-maps-clustering library (net.sharewire.googlemapsclustering, with the names
 * the shrinker gave it), which is not served; only the members the app calls.
 * b_2: an item shown on the map.
 */
package net.sharewire.googlemapsclustering;

public interface b_2 {

    double getLatitude();

    double getLongitude();

    String getTitle();

    String getSnippet();
}
