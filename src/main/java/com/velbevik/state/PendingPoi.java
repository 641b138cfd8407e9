package com.velbevik.state;

import com.velbevik.guide.Poi;

/**
 * The place being created while the map screen locates it: set before the map opens, cleared
 * when the add-place dialog goes away.
 */
public final class PendingPoi {

    private static final PendingPoi INSTANCE = new PendingPoi();

    public Poi poi;

    private PendingPoi() {
    }

    public static PendingPoi get() {
        return INSTANCE;
    }
}
