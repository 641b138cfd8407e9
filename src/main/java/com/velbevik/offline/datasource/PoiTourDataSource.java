package com.velbevik.offline.datasource;

import java.util.List;

/**
 * POIs of the guide's tour subjects (the pass-tour list).
 */
public class PoiTourDataSource extends PoiDataSource {

    @Override
    protected void addConditions(StringBuilder where, List<String> args, Object extra) {
        where.append(" AND ZSUBJECT.ZTYPE='tour' ");
    }
}
