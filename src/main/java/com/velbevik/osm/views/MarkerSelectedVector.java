/*
 * Selected-state marker drawn as a ring: a colored disc, a white disc 1px smaller on top of it,
 * and the text centered in the marker color, using its own text size.
 */
package com.velbevik.osm.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;

import com.velbevik.tools.ErrorLogger;
import com.runawaytrips.guides.alicante.R;

public class MarkerSelectedVector extends MarkerVector
{
	@SuppressWarnings("unused")
	public MarkerSelectedVector(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@SuppressWarnings("unused")
	public MarkerSelectedVector(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected final void init()
	{
		// The parent's init configures the paint first, so the text size set next replaces the one
		// the parent chose.
		super.init();

		paint.setTextSize(getResources().getDimensionPixelSize(R.dimen.view_marker_text_size));
	}

	@Override
	protected final void drawMarker(Canvas canvas)

	{
		try
		{
			float diameter = Math.min(getMeasuredWidth(), getMeasuredHeight());
			float radius = diameter / 2.0f;

			paint.setColor(color);
			canvas.drawCircle(radius, radius, radius, paint);
			paint.setColor(Color.WHITE);
			canvas.drawCircle(radius, radius, radius - 1, paint);
			paint.setColor(color);
			paint.getTextBounds(text, 0, text.length(), textBounds);
			// The baseline is radius minus half of top plus bottom, which puts the glyph's
			// vertical middle on the center. Note that bottom / 2 is integer division.
			canvas.drawText(text, radius, radius - (textBounds.top / 2.0f) - (textBounds.bottom / 2), paint);
			
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex, false);
		}
	}

}
