package com.velbevik.view.travel.service;

public final class ServiceIcons {
    /**
     * Returns the icon glyph for a service type, or an empty string for unknown types.
     */
    public static String getIconForType(String type) {
        // A null type makes the String switch throw NullPointerException, so callers must pass a
        // non-null type.
        switch (type) {
            case "lounge": return "\u00e2";
            case "health": return "\u2039";
            case "fast": return "\u1e2b";
            case "vip": return "8";
            case "park": return "\u1e1b";
            case "meet": return "\u01fe";
            default: return "";
        }
    }
}
