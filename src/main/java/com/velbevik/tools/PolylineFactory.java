package com.velbevik.tools;

public final class PolylineFactory {
}
