package com.velbevik.enums;

/**
 * What a map screen is opened for. The id is what the settings and intent extras store.
 */
public enum MapMode {
    EXPLORATION(0),
    LOCATE_POI(1),
    LOCATE_POI_PICTURE(2),
    LOCATE_POI_FROM_POI_DETAIL_NEAR_BY_AROUND_ME(3),
    LOCATION_ON_PICTURE(4),
    ADD_A_PLACE(5),
    MODIFY_A_PLACE(6),
    ROUTAGE(7),
    STREETS(8),
    TRIP_JOURNAL(9);

    public final int id;

    MapMode(int id) {
        this.id = id;
    }

    /**
     * Returns null for an id no mode has, such as the -1 stored when the map position is reset.
     */
    public static MapMode valueOf(int id) {
        for (MapMode mode : values()) {
            if (mode.id == id) {
                return mode;
            }
        }
        return null;
    }
}
