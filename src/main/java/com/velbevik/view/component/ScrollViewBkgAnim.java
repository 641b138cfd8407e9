/*
 * A ScrollView whose background, in the guide cell color, fades in as the content scrolls. It
 * starts fully transparent, and its alpha grows in step with the scroll offset up to 80 percent
 * opacity. The color's red, green and blue are split out once at construction and reused for every
 * alpha update.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ScrollView;

import androidx.core.content.ContextCompat;

import com.runawaytrips.guides.alicante.R;

public class ScrollViewBkgAnim extends ScrollView {

    private int redComponent;
    private int greenComponent;
    private int blueComponent;
    
    private void applyBackgroundColor() {
        // No edge
        setFadingEdgeLength(0);
        final int color = ContextCompat.getColor(this.getContext(), R.color.guideCellBkg);
        // The shifts pull the 8-bit channels out of the packed ARGB int; the color's own alpha is
        // discarded.
        redComponent = color >> 16 & 255;
        greenComponent = color >> 8 & 255;
        blueComponent = color >> 0 & 255;
        setBackgroundColor(Color.argb(alphaFor(0), redComponent, greenComponent, blueComponent));
    }
    
    /**
     * The fraction is capped at 0.8 and scaled by 255, so full scroll gives 204 and 0.25 gives
     * round(63.75) = 64.
     */
    private static int alphaFor(float offset) {
        // Normalize Max to 0.8
        offset = Math.min(offset, 0.8f);
        return Math.round(offset * Color.alpha(Color.WHITE));
    }

    public ScrollViewBkgAnim(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        applyBackgroundColor();
    }

    public ScrollViewBkgAnim(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        applyBackgroundColor();
    }

    protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // With a max scroll amount of 1000, t = 250 yields alpha 64. At or past the max, and when
        // the max is 0 with t at 0 or more, the else branch sets the capped 204, so this never
        // divides by zero.
        if (t < getMaxScrollAmount()) {
            final float offset = (float) t * 1.0f / (float) getMaxScrollAmount() * 1.0f;
            final int mScrollY = alphaFor(offset);
            setBackgroundColor(Color.argb(mScrollY, redComponent, greenComponent, blueComponent));
        } else {
            setBackgroundColor(Color.argb(alphaFor(0.8f), redComponent, greenComponent, blueComponent));
        }
    }
}
