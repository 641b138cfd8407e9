package com.velbevik.offline.datasource;

import android.location.Location;

import org.mapsforge.a.a.a_2;

import java.util.List;

/**
 * Located POIs not yet used in the trip, measured from the Location passed as the extra (the
 * accommodation's position).
 */
public class PoiSuggestedDataSource extends PoiDataSource {

    @Override
    protected void addConditions(StringBuilder where, List<String> args, Object extra) {
        where.append(" AND ifnull(ZPOI.ZUSEDINTRIP,0)=0 AND (ZPOI.ZLATITUDE!=0.0 OR ZPOI.ZLONGITUDE!=0.0) ");
    }

    @Override
    protected a_2 getFocus(Object extra) {
        return extra instanceof Location ? new a_2((Location) extra) : null;
    }
}
