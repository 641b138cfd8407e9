package com.velbevik.tools;

/**
 * Values shared by several screens.
 */
public final class Constants {

    /** Icon-font symbol of a subject that has none of its own (the generic place icon). */
    public static final String DEFAULT_SYMBOL = "J";

    private Constants() {
    }
}
