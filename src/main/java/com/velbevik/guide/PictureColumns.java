package com.velbevik.guide;

/**
 * Result columns about a POI's main picture, for queries that join it as PICTUREMTRIP (the
 * picture whose ZIDMTRIP the POI names) and the subject configuration as ZSUBJECTCONFITEM.
 */
public final class PictureColumns {

    private PictureColumns() {
    }

    /** The id of the POI's main picture. */
    public static String idmtripColumn() {
        return " PICTUREMTRIP.zidmtrip ";
    }

    /** Whether the subject shows its pictures, as ZSHOW_PICTURE. */
    public static String columns() {
        return " ZSUBJECTCONFITEM.ZSHOW_PICTURE as ZSHOW_PICTURE ";
    }
}
