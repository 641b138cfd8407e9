package com.velbevik.dao.columns;

import android.content.Context;

/**
 * The projection of a ZBOUNDINGBOX row as RegionBounds reads it: the box columns under
 * ZBOUNDINGBOX_* aliases (its map package as ZBOUNDINGBOX_TILE), plus the city (CITY alias) and
 * city area (CITYAREA alias) that the queries join to the box.
 */
public final class BoundingBoxColumns {

    private BoundingBoxColumns() {
    }

    public static String[] getColumns(Context context) {
        return new String[]{
                "ZBOUNDINGBOX.ZMODELID AS ZBOUNDINGBOX_ZMODELID",
                "ZBOUNDINGBOX.ZMODELTYPE AS ZBOUNDINGBOX_ZMODELTYPE",
                "ZBOUNDINGBOX.ZMINLATITUDE AS ZBOUNDINGBOX_ZMINLATITUDE",
                "ZBOUNDINGBOX.ZMAXLATITUDE AS ZBOUNDINGBOX_ZMAXLATITUDE",
                "ZBOUNDINGBOX.ZMINLONGITUDE AS ZBOUNDINGBOX_ZMINLONGITUDE",
                "ZBOUNDINGBOX.ZMAXLONGITUDE AS ZBOUNDINGBOX_ZMAXLONGITUDE",
                "ZBOUNDINGBOX.ZCENTERLATITUDE AS ZBOUNDINGBOX_ZCENTERLATITUDE",
                "ZBOUNDINGBOX.ZCENTERLONGITUDE AS ZBOUNDINGBOX_ZCENTERLONGITUDE",
                "ZBOUNDINGBOX.ZMINZOOM AS ZBOUNDINGBOX_ZMINZOOM",
                "ZBOUNDINGBOX.ZMAXZOOM AS ZBOUNDINGBOX_ZMAXZOOM",
                "ZBOUNDINGBOX.ZISTOPTEN AS ZBOUNDINGBOX_ZISTOPTEN",
                "ZBOUNDINGBOX.ZMAPPACKAGE AS ZBOUNDINGBOX_TILE",
                "CITY.ZIDMTRIP AS CITY_ID",
                "CITY.ZISMAIN AS ZISMAIN_ZCITY",
                "CITYAREA.ZPARENTREGION AS CITYAREA_zparentregion"};
    }
}
