package com.velbevik.tools;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;

/**
 * The typefaces of texts, markers and icons. The app's font files are not shipped with this
 * build, so each falls back to the platform typeface of its weight; icon texts then show their
 * plain characters.
 */
public final class FontUtils {

    private FontUtils() {
    }

    public static Typeface getDefaultTypeface() {
        return Typeface.DEFAULT;
    }

    public static Typeface getTypeface(Context context) {
        return Typeface.DEFAULT;
    }

    public static Typeface getBoldTypeface(Context context) {
        return Typeface.DEFAULT_BOLD;
    }

    /**
     * The font family and text style a text-appearance style names.
     */
    public static Typeface getTypeface(int styleId, Context context) {
        TypedArray values = context.obtainStyledAttributes(styleId,
                new int[]{android.R.attr.textStyle, android.R.attr.fontFamily});
        try {
            int style = values.getInt(0, Typeface.NORMAL);
            String family = values.getString(1);
            return family != null ? Typeface.create(family, style) : Typeface.defaultFromStyle(style);
        } finally {
            values.recycle();
        }
    }

    public static Typeface getAccentTypeface(Context context) {
        return Typeface.DEFAULT_BOLD;
    }

    public static Typeface getPositionTypeface(Context context) {
        return Typeface.DEFAULT_BOLD;
    }

    public static Typeface getMarkerTypeface() {
        return Typeface.DEFAULT_BOLD;
    }

    public static Typeface getBalloonTypeface(Context context) {
        return Typeface.DEFAULT;
    }

    public static Typeface getTextTypeface(Context context) {
        return Typeface.DEFAULT;
    }

    // icon fonts

    public static Typeface getIconTypeface(Context context) {
        return Typeface.DEFAULT;
    }

    public static Typeface getSymbolTypeface(Context context) {
        return Typeface.DEFAULT;
    }

    public static Typeface getSubjectTypeface(Context context) {
        return Typeface.DEFAULT;
    }

    public static Typeface socketTypeface(Context context) {
        return Typeface.DEFAULT;
    }

    public static Typeface ancillaryTypeface(Context context) {
        return Typeface.DEFAULT;
    }
}
