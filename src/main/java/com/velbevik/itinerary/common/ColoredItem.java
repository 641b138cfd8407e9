package com.velbevik.itinerary.common;

/**
 * An itinerary entry drawn in its own color (an ARGB int).
 */
public interface ColoredItem {
    int getColor();
}
