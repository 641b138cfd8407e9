package com.velbevik.offline.datasource;

import android.location.Location;

import java.util.List;

/**
 * The places the user gets alerts near (a geofence position), measured from the user's location.
 */
public class PoiGeofenceDataSource extends PoiDefaultDataSource {

    public PoiGeofenceDataSource(Location location) {
        super(location);
    }

    @Override
    protected void addConditions(StringBuilder where, List<String> args, Object extra) {
        where.append(" AND ZPOI.ZGEOFENCE_POSITION>0 ");
    }
}
