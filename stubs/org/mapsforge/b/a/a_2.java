/*
 * Stand-in for the customised mapsforge 0.3-style map library the app was built with (its names were
 * shortened by the shrinker); that fork is not served. Only the members the app calls.
 * org.mapsforge.b.a.a_2: a shared switch of the map-data reader. Its role in the fork is not known
 * from the app, which only turns it on; the stand-in reads no map files and only keeps the switch.
 */
package org.mapsforge.b.a;

public final class a_2 {

    private static final a_2 INSTANCE = new a_2();

    private boolean enabled;

    private a_2() {
    }

    public static a_2 c() {
        return INSTANCE;
    }

    public void a(boolean enabled) {
        this.enabled = enabled;
    }
}
