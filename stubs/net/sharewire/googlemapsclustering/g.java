/*
 * Stand-in for the google-maps-clustering library (net.sharewire.googlemapsclustering, with the names
 * the shrinker gave it), which is not served; only the members the app calls.
 * g: the look of cluster icons.
 */
package net.sharewire.googlemapsclustering;

import android.content.Context;
import android.graphics.Color;

public class g {

    private final int clusterBackground;
    private final int clusterText;

    g(int clusterBackground, int clusterText) {
        this.clusterBackground = clusterBackground;
        this.clusterText = clusterText;
    }

    /** Builds an icon style. */
    public static class a_2 {

        /** Cluster background colour. */
        public int a = Color.BLACK;
        /** Cluster text colour. */
        public int b = Color.WHITE;

        public a_2(Context context) {
        }

        public g a() {
            return new g(a, b);
        }
    }
}
