package com.velbevik.tools;

/**
 * The icon glyphs of expense categories and payment modes. The server sends each glyph as its
 * character code in the app's icon font.
 */
public final class CurrencySymbols {

    private CurrencySymbols() {
    }

    /** The glyph for a character code, or "" when the code is no valid character. */
    public static String fromCode(int code) {
        if (code <= 0 || !Character.isValidCodePoint(code)) {
            return "";
        }
        return new String(Character.toChars(code));
    }
}
