package com.velbevik.enums;

/**
 * The direction change at a route advice.
 */
public enum Turn {
    CONTINUE,
    SLIGHT_RIGHT,
    RIGHT,
    SHARP_RIGHT,
    SLIGHT_LEFT,
    LEFT,
    SHARP_LEFT,
    U_TURN
}
