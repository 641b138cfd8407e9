package com.velbevik.view.fragment.map.googlemap.layer;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * One map item handed to the cluster manager, taken from the marker built for it. The snippet
 * carries the item's data as the marker builders wrote it (an id first, then comma-separated
 * values).
 */
public class MapLayerType implements net.sharewire.googlemapsclustering.b_2 {

    public final LatLng position;
    public final String title;
    public final String snippet;
    public final BitmapDescriptor icon;

    public MapLayerType(MarkerOptions options) {
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.icon = options.getIcon();
    }

    @Override
    public double getLatitude() {
        return position.latitude;
    }

    @Override
    public double getLongitude() {
        return position.longitude;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getSnippet() {
        return snippet;
    }
}
