package com.velbevik.osm.views.overlay;

public class ItemizedOverlay<T> {
}
