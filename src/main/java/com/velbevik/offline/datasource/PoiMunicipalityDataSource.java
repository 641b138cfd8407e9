package com.velbevik.offline.datasource;

import java.util.List;

/**
 * POIs in the same municipality as the POI with the given guide id (ZPOI.ZIDMTRIP).
 */
public class PoiMunicipalityDataSource extends PoiDataSource {

    protected final int mtripId;

    public PoiMunicipalityDataSource(int mtripId) {
        this.mtripId = mtripId;
    }

    @Override
    protected void addConditions(StringBuilder where, List<String> args, Object extra) {
        where.append(" AND ZPOI.ZMUNICIPALITY=(SELECT OWNER.ZMUNICIPALITY FROM ZPOI OWNER WHERE OWNER.ZIDMTRIP=? LIMIT 1) ");
        args.add(String.valueOf(mtripId));
    }
}
