package com.velbevik.state;

/**
 * Whether the add-place dialog edits an existing place (set when it is shown) or creates one.
 */
public final class PoiSession {

    private static final PoiSession INSTANCE = new PoiSession();

    public boolean editing;

    private PoiSession() {
    }

    public static PoiSession get() {
        return INSTANCE;
    }
}
