package com.velbevik.map;

public class SKMapSurfaceViewIMap implements MapView2 {
}
