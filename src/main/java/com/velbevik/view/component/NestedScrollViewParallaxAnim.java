/*
 * Scroll view that moves a picture view down as the content scrolls, giving a parallax effect, and
 * passes each scroll offset to an optional listener. The target view is looked up by id on the
 * first scroll and then cached. Its translation grows linearly with the offset up to a ceiling of
 * 200 px. At construction the background is set to the guide cell color, with an alpha computed
 * from fixed start and end values.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.runawaytrips.guides.alicante.R;

public class NestedScrollViewParallaxAnim extends NestedScrollView {

	private View parallaxView;
	private ScrollViewParallaxAnim.ScrollChangedListener scrollListener;
	private int parallaxViewId = -1;
	private int bkgRed;
	private int bkgGreen;
	private int bkgBlue;

	public NestedScrollViewParallaxAnim(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public NestedScrollViewParallaxAnim(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setFadingEdgeLength(0);

		// Background in the guide cell color, fully transparent
		if (!isInEditMode()) {
			final int uWhite=0xffffffff;
	        final int guideCellBkgColor = ContextCompat.getColor(getContext(), R.color.guideCellBkg);
	        // The masks pull the red, green and blue bytes out of the ARGB color; the color's own
	        // alpha byte is dropped.
	        bkgRed = (guideCellBkgColor & 0x00FF0000) >> 16;
			bkgGreen = (guideCellBkgColor & 0x0000FF00) >> 8;
			bkgBlue = (guideCellBkgColor & 0x000000FF) >> 0;
	        final float startAlpha = 0;
	        final float endAlpha = 0.8f;
	        		// min(0.8, 0) is 0, so the alpha passed on below is round(255 * 0) = 0.
	        		final float alpha = Math.min(endAlpha, startAlpha);
	        		final int guideCellBkgWithAlpha = Color.argb(Math.round(Color.alpha(uWhite) * alpha), bkgRed, bkgGreen, bkgBlue);
	        setBackgroundColor(guideCellBkgWithAlpha);
        } 

		// Only the id is stored; the view is found on the first scroll, after the children exist.
		setParallaxView(R.id.pictureRL);
	}

	public void setParallaxView(int id) {
		parallaxViewId = id;
	}

	public void setOnScrollChangedListener(ScrollViewParallaxAnim.ScrollChangedListener scrollListener) {
		this.scrollListener = scrollListener;
	}

	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// With no cached view and no id there is nothing to move, and the listener is not notified
		// either.
		if (parallaxView == null && parallaxViewId == -1) return;
		if (parallaxView == null)
			parallaxView = findViewById(parallaxViewId);
		// An id that matches no descendant also returns before the listener call; the lookup is
		// tried again on the next scroll.
		if (parallaxView == null) return;

		// Example: max 500 and t = 250 give 100 px. At or past the max the translation is
		// held at 200 px.
		if (t < getMaxScrollAmount()) {
			// Move the parallax view proportionally to the scroll
			parallaxView.setTranslationY(t * 200f / getMaxScrollAmount() * 1f);
		} else if (getMaxScrollAmount() > 0) {
			// Reached only with a positive max. With a max of 0 and t of 0 or more, neither branch
			// runs, so there is no division by zero and the translation is left as it was.
			parallaxView.setTranslationY(200f);
		}

		if (scrollListener != null) scrollListener.onScrolled(t);
	}
}
