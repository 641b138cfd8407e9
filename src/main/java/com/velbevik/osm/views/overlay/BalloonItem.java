package com.velbevik.osm.views.overlay;

public class BalloonItem<T> {
}
