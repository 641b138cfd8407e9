/*
 * A ScrollView that moves one child down as the content scrolls, by default the view with id
 * pictureRL, and reports each scroll offset to an optional listener. The child is looked up by id
 * on the first scroll and cached. Outside the editor, its background is set once to the guide cell
 * color at zero alpha.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import androidx.core.content.ContextCompat;

import com.runawaytrips.guides.alicante.R;

public class ScrollViewParallaxAnim extends ScrollView {

    /**
     * -1 means there is no id to look up.
     */
    private int parallaxViewId = -1;
    private View parallaxView;
    private ScrollChangedListener listener;
    private int redComponent;
    private int greenComponent;
    private int blueComponent;

    public interface ScrollChangedListener {
        void onScrolled(int y);
    }

    public ScrollViewParallaxAnim(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ScrollViewParallaxAnim(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        // No edge
        setFadingEdgeLength(0);
        if (!isInEditMode()) {
            // The alpha works out to round(255 * min(0, 0.8)) = 0, so the background starts fully
            // transparent.
            final int color = ContextCompat.getColor(this.getContext(), R.color.guideCellBkg);
            redComponent = color >> 16 & 255;
            greenComponent = color >> 8 & 255;
            blueComponent = color >> 0 & 255;
            // Alpha normalized to a max of 0.8
            setBackgroundColor(Color.argb(Math.round(Color.alpha(Color.WHITE) * Math.min(0.0f, 0.8f)), redComponent, greenComponent, blueComponent));
        }
        setParallaxView(R.id.pictureRL);
    }

    /**
     * Only the lookup uses this id; once a view has been found and cached, a later call does not
     * replace it.
     */
    public void setParallaxView(final int parallaxViewId) {
        this.parallaxViewId = parallaxViewId;
    }

    public void setOnScrollChangedListener(final ScrollChangedListener listener) {
        this.listener = listener;
    }

    protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // The listener is called only once a parallax view has been found, since each early return
        // here skips it.
        if (parallaxView == null && parallaxViewId == -1) return;
        if (parallaxView == null) parallaxView = findViewById(parallaxViewId);
        if (parallaxView == null) return;

        // The translation grows toward 200 pixels as t nears the max scroll amount: with a max of
        // 600, t = 300 moves the view 100 pixels down. At or beyond the max, the last translation
        // is left in place.
        if (t < getMaxScrollAmount()) {
            parallaxView.setTranslationY((float) t * MAX_PARALLAX_FACTOR / (float) getMaxScrollAmount() * 1.0f);
        }
        if (listener != null) {
            listener.onScrolled(t);
        }

    }

    private static final int MAX_PARALLAX_FACTOR = 200;
}
