package com.velbevik.offline.datasource;

import org.mapsforge.a.a.a_2;

import java.util.List;

/**
 * Located POIs around a point. In mode 1 the point is a POI's own position, and that POI
 * (poiId) is left out of its surroundings; mode 0 keeps every POI.
 */
public class PoiGeoDataSource extends PoiDataSource {

    private final a_2 point;
    private final int poiId;
    private final int mode;

    public PoiGeoDataSource(a_2 point, int poiId, int mode) {
        this.point = point;
        this.poiId = poiId;
        this.mode = mode;
    }

    @Override
    protected void addConditions(StringBuilder where, List<String> args, Object extra) {
        where.append(" AND (ZPOI.ZLATITUDE!=0.0 OR ZPOI.ZLONGITUDE!=0.0) ");
        if (mode == 1) {
            where.append(" AND ZPOI.Z_PK!=? ");
            args.add(String.valueOf(poiId));
        }
    }

    @Override
    protected a_2 getFocus(Object extra) {
        return point;
    }

    /**
     * The places around the point, nearest first.
     */
    @Override
    protected String getSortBy(String sortBy) {
        return "distance";
    }
}
