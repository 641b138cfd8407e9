/*
 * Stand-in for the google-maps-clustering library (net.sharewire.googlemapsclustering, with the names
 * the shrinker gave it), which is not served; only the members the app calls.
 * The part of the cluster manager that puts the items on the map.
 */
package net.sharewire.googlemapsclustering;

public class ClusterRenderer<T extends b_2> {

    /** Makes the item icons. */
    public e<T> d;
    /** Told when an item is tapped. */
    public c_2.a_2<T> e;
}
