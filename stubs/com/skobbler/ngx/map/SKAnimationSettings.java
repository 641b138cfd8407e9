/*
 * Stand-in for the Skobbler (Telenav) maps SDK, which is not served; only the members the app calls.
 * How an annotation appears when it is added; the stand-in map draws no animation.
 */
package com.skobbler.ngx.map;

public final class SKAnimationSettings {

    public static final SKAnimationSettings ANIMATION_NONE = new SKAnimationSettings();

    private SKAnimationSettings() {
    }
}
