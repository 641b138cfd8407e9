/*
 * Position image view that draws an exclamation mark in the icon typeface instead of its
 * configured symbol.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;

import com.velbevik.tools.FontUtils;

public class PictureDefaultImageView extends PositionImageView {

	public PictureDefaultImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PictureDefaultImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected final void init() {
		super.init();
		// The exclamation mark shows unless showDegree is set, because the parent's draw order
		// checks the degree flag first; init runs from the parent constructor.
		showExclaim = true;
		// The editor preview keeps the typeface chosen by the parent's init.
		if (isInEditMode()) return;
		textPaint.setTypeface(FontUtils.getIconTypeface(getContext()));
	}
}
