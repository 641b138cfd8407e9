package com.velbevik.offline.datasource;

import java.util.List;

/**
 * The POI a map marker stands for, found by its guide id (ZPOI.ZIDMTRIP).
 */
public class PoiMapDataSource extends PoiDataSource {

    private final int mtripId;

    public PoiMapDataSource(int mtripId) {
        this.mtripId = mtripId;
    }

    @Override
    protected void addConditions(StringBuilder where, List<String> args, Object extra) {
        where.append(" AND ZPOI.ZIDMTRIP=? ");
        args.add(String.valueOf(mtripId));
    }
}
