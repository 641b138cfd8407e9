package com.velbevik.offline.datasource;

import android.location.Location;

import org.mapsforge.a.a.a_2;

import java.util.List;

/**
 * Search results: any POI that passes the filters, with its distance from the user's location
 * when one is known.
 */
public class PoiLocationDataSource extends PoiDataSource {

    private final Location location;

    public PoiLocationDataSource(Location location) {
        this.location = location;
    }

    @Override
    protected void addConditions(StringBuilder where, List<String> args, Object extra) {
    }

    @Override
    protected a_2 getFocus(Object extra) {
        return location != null ? new a_2(location) : null;
    }
}
