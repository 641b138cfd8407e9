package com.velbevik.osm.views.marker;

public final class MarkerViewFactory {
}
