package com.velbevik.config;

import com.runawaytrips.guides.alicante.R;

/**
 * Attribute sets that custom views read by index. They are declared in res/values/attrs.xml, whose
 * order gives the indexes the views use.
 */
public final class ResourceIds {

    private ResourceIds() {
    }

    public static final class Styleable {
        /** Text fields: 2 text color, 3 gravity, 4 hint, 5-7 max/lines/min lines, 8 max length,
         * 9 input type, 10 IME options, 11 error enabled, 12 separator shown. */
        public static final int[] ratingAttrs = R.styleable.ratingAttrs;
        /** Expandable button: 0 instruction text, 1 initially expanded, 2 target view id. */
        public static final int[] focusAttrs = R.styleable.focusAttrs;
        /** Expandable text: 0 trim length. */
        public static final int[] elevationAttrs = R.styleable.elevationAttrs;

        private Styleable() {
        }
    }
}
