package com.velbevik.offline.datasource;

import java.util.List;

/**
 * No rows: the source of a page whose mode has nothing to show.
 */
public class PoiEmptyDataSource extends PoiDataSource {

    @Override
    protected void addConditions(StringBuilder where, List<String> args, Object extra) {
        where.append(" AND 1=0 ");
    }
}
