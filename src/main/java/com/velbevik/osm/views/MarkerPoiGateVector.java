/*
 * Gate marker view that replaces the parent's circle with a rounded shape whose corner radius is
 * half the shorter side. It draws a white outline with a shadow, then an inset color fill, then
 * white text on top. Both setters leave the text empty, so only the shape shows unless setText
 * supplies a label.
 */
package com.velbevik.osm.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.FontUtils;
import com.runawaytrips.guides.alicante.R;

public class MarkerPoiGateVector extends MarkerVector
{
	private RectF roundRect = new RectF();

	@SuppressWarnings("unused")
	public MarkerPoiGateVector(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@SuppressWarnings("unused")
	public MarkerPoiGateVector(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	

	/**
	 * Unlike the parent, this applies the default typeface rather than the icon typeface.
	 */
	@Override
	public final void setColorAndText(int color, String text) {
		this.color = color;
		this.text = "";
		getContext();
		paint.setTypeface(FontUtils.getDefaultTypeface());
		paint.setColor(this.color);
	}


	@Override
	protected final void drawMarker(Canvas canvas)

	{
		try
		{
			int size = Math.min(getMeasuredWidth(), getMeasuredHeight());
			float half = size / 2.0f;

			paint.getTextBounds(text, 0, text.length(), textBounds);

			// A 1px inset on every side leaves room inside the view for the 1px shadow.
			roundRect.right = getMeasuredWidth() - 1;
			roundRect.bottom = getMeasuredHeight() - 1;
			roundRect.top = 1;
			roundRect.left = 1;

			paint.setColor(Color.WHITE);
			paint.setShadowLayer(1, 0, 0, Color.BLACK);
			canvas.drawRoundRect(roundRect, half, half, paint);
			paint.clearShadowLayer();

			paint.setColor(color);
			// Shrinking 1px more on each side leaves a 1px white border around the colored fill.
			roundRect.top = roundRect.top + 1;
			roundRect.left = roundRect.left + 1;
			roundRect.right = roundRect.right - 1;
			roundRect.bottom = roundRect.bottom - 1;
			canvas.drawRoundRect(roundRect, half, half , paint);
			paint.setColor(Color.WHITE);

			// textBounds.top is negative, so subtracting half of it lowers the baseline to center
			// the text. With top -20 and bottom 4 the baseline is half + 10 - 2.
			canvas.drawText(text, half, half - (textBounds.top / 2.0f) - (textBounds.bottom / 2), paint);
			
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex, false);
		}
	}

	public void setSubjectMarkert(int subjectColor)
	{
		color = subjectColor;
		text = "";
		paint.setTypeface(FontUtils.getTypeface(R.style.Subhead, getContext()));
		paint.setColor(subjectColor);
	}
}
