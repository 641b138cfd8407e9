/*
 * Marker view that keeps the parent's disc drawing but never shows a glyph. Both setters empty the
 * text, apply the typeface returned for R.style.Subhead and put the given color on the paint, and
 * neither one calls invalidate.
 */
package com.velbevik.osm.views;

import android.content.Context;
import android.util.AttributeSet;

import com.velbevik.tools.FontUtils;
import com.runawaytrips.guides.alicante.R;

public class MarkerItineraryVector extends MarkerVector
{
	@SuppressWarnings("unused")
	public MarkerItineraryVector(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@SuppressWarnings("unused")
	public MarkerItineraryVector(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	

	/**
	 * The text argument is ignored, so with an empty string only the discs are drawn.
	 */
	@Override
	public final void setColorAndText(int color, String text)
	{
		this.color = color;
		this.text = "";
		paint.setTypeface(FontUtils.getTypeface(R.style.Subhead, getContext()));
		paint.setColor(this.color);
	}


	public void setSubjectMarkert(int subjectColor)
	{
		color = subjectColor;
		text = "";
		paint.setTypeface(FontUtils.getTypeface(R.style.Subhead, getContext()));
		paint.setColor(subjectColor);
	}
}
