package com.velbevik.offline.datasource;

import android.location.Location;

import org.mapsforge.a.a.a_2;

import java.util.List;

/**
 * POIs on the user's way: only located ones, measured from the user's location.
 */
public class PoiNearbyDataSource extends PoiDataSource {

    private final Location location;

    public PoiNearbyDataSource(Location location) {
        this.location = location;
    }

    @Override
    protected void addConditions(StringBuilder where, List<String> args, Object extra) {
        where.append(" AND (ZPOI.ZLATITUDE!=0.0 OR ZPOI.ZLONGITUDE!=0.0) ");
    }

    @Override
    protected a_2 getFocus(Object extra) {
        return location != null ? new a_2(location) : null;
    }
}
