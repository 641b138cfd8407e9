package com.velbevik.offline.datasource;

import java.util.List;

/**
 * Every visible POI of the selected guide that passes the list's filters.
 */
public class PoiAllDataSource extends PoiDataSource {

    @Override
    protected void addConditions(StringBuilder where, List<String> args, Object extra) {
    }
}
