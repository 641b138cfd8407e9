package com.velbevik.offline.datasource;

import android.location.Location;

import org.mapsforge.a.a.a_2;

import java.util.List;

/**
 * The plain POI list of a subject, measured from the user's location when one is known.
 */
public class PoiDefaultDataSource extends PoiDataSource {

    private final Location location;

    public PoiDefaultDataSource(Location location) {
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
