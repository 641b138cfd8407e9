/*
 * Keeps the parent's same-municipality POIs that have coordinates, dropping any row whose latitude
 * and longitude are both 0.0.
 */
package com.velbevik.offline.datasource;

import java.util.List;

/**
 * The located POIs of PoiMunicipalityDataSource, for a map.
 */
public class PoiMunicipalityMapDataSource extends PoiMunicipalityDataSource {

    public PoiMunicipalityMapDataSource(int mtripId) {
        super(mtripId);
    }

    @Override
    protected void addConditions(StringBuilder where, List<String> args, Object extra) {
        // Runs first so that mtripId fills the parent's only placeholder; the coordinate test adds
        // none.
        super.addConditions(where, args, extra);
        where.append(" AND (ZPOI.ZLATITUDE!=0.0 OR ZPOI.ZLONGITUDE!=0.0) ");
    }
}
