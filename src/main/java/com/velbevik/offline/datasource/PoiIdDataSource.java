/*
 * Narrows the shared POI query to the row whose Z_PK equals poiId; that row must still pass the
 * base active and visible filters.
 */
package com.velbevik.offline.datasource;

import java.util.List;

/**
 * The single POI with the given key (ZPOI.Z_PK).
 */
public class PoiIdDataSource extends PoiDataSource {

    private final int poiId;

    public PoiIdDataSource(int poiId) {
        this.poiId = poiId;
    }

    @Override
    protected void addConditions(StringBuilder where, List<String> args, Object extra) {
        where.append(" AND ZPOI.Z_PK=? ");
        args.add(String.valueOf(poiId));
    }
}
