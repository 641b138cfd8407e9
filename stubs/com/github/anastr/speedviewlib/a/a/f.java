/*
 * Stand-in for the SpeedView library (com.github.anastr.speedviewlib), which is not served; only the
 * members the app calls.
 * a.a.f: the shrunk name of the gauge's indicator: it gives the colour and the text shown for a
 * speed. Subclasses choose the colour from the speed.
 */
package com.github.anastr.speedviewlib.a.a;

import android.content.Context;
import android.graphics.Color;

public class f {

    /** The speed the indicator shows. */
    public float b;

    private final float density;
    private float width;

    /** The second argument is the library's default-arguments marker and is not used. */
    public f(Context context, byte defaults) {
        density = context.getResources().getDisplayMetrics().density;
    }

    /** Applies the default width, 8dp. */
    public final void e() {
        width = 8 * density;
    }

    public final float getWidth() {
        return width;
    }

    /** The colour drawn for the current speed. */
    public int g() {
        return Color.DKGRAY;
    }

    /** The text shown for a speed. */
    public String d(float speed) {
        return String.valueOf((int) speed);
    }
}
