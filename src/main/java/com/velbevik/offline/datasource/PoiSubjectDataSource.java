package com.velbevik.offline.datasource;

import java.util.List;

/**
 * POIs whose subject is active and part of the selected guide's subject configuration.
 */
public class PoiSubjectDataSource extends PoiDataSource {

    @Override
    protected void addConditions(StringBuilder where, List<String> args, Object extra) {
        where.append(" AND ZSUBJECT.ZISACTIVE=1 AND ZSUBJECTCONFITEM.ZSUBJECT IS NOT NULL ");
    }
}
