/*
 * Circle icon view whose init first applies the parent's default circle color, then replaces it
 * with the darkGreyColor_shadow resource, so the circle starts in the shadow color.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.runawaytrips.guides.alicante.R;

public class CircleShadowIconTextView extends CircleIconTextView {
    public CircleShadowIconTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public CircleShadowIconTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected final void init() {
        super.init();
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.darkGreyColor_shadow));
    }
}
