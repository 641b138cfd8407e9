/*
 * Image view that paints a text glyph centered behind its image, faded by default. onDraw picks
 * the glyph by flag priority: the degree sign, then the exclamation mark, then the comma, then the
 * settable symbol. It draws the glyph with a paint whose typeface and size can be changed, then
 * lets the image draw on top. Drawing errors are logged instead of propagated. Subclasses can
 * extend init, which both constructors call.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.FontUtils;
import com.velbevik.tools.StringUtils;
import com.runawaytrips.guides.alicante.R;

public class PositionImageView extends ImageViewWithCallBack{
	/**
	 * The default glyph, drawn only when the degree, exclaim and comma flags are all false.
	 */
	public String symbol = "\u1003";
	protected Paint textPaint;
	private int symbolColor;
	private int symbolSize;
	private Paint boldPaint;
	public boolean showSymbol = true;
	public boolean fadeSymbol = true;
	public boolean showDegree;
	public boolean showExclaim;
	public boolean showComma;

	public PositionImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PositionImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	protected void init(){
		if (isInEditMode()){
			symbolColor = Color.RED;
		} else {
			symbolColor = ContextCompat.getColor(getContext(), R.color.lightGreyColor);	
		}
		
		this.boldPaint = new Paint();
		boldPaint.setTypeface(Typeface.DEFAULT_BOLD);
		boldPaint.setAntiAlias(true);

		// The glyph size stays at 40 dp converted to pixels until setTextSize changes it.
		symbolSize = (int)(CursorUtils.dpToPx(40, getResources().getDisplayMetrics()));
		boldPaint.setFakeBoldText(true);
		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(symbolSize);

		setTypeface(FontUtils.getPositionTypeface(getContext()));
	}

	public void setTypeface(Typeface typeface) {
		textPaint.setTypeface(typeface);
	}
	
	public final void setSymbolAndTypeface(String theSymbol, Typeface typeface) {
		setSymbol(theSymbol);
		setTypeface(typeface);
	}

	public void setSymbol(String theSymbol) {
		symbol = theSymbol;
	}

	public void setTextSize(float size) {
		textPaint.setTextSize(size);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		try {
			if (showSymbol) {
				if (showDegree)
					drawSymbol(canvas, "\u00b0");
				else if (showExclaim)
					drawSymbol(canvas, "!");
				else if (showComma)
					drawSymbol(canvas, ",");
				else
					drawSymbol(canvas, symbol);
			}
				
			// Called after the glyph so the image is painted over it.
			super.onDraw(canvas);
		} catch (Exception e) {
			ErrorLogger.log(e, false);
		}
	}

	private void drawSymbol(Canvas canvas, String theSymbol) {
		if (StringUtils.isEmpty(theSymbol)) return;

		// Draw the symbol centered in the view
		float symbolWidth = textPaint.measureText(theSymbol);
		// Centers the glyph horizontally; getWidth()/2 is integer division, and a glyph wider than
		// the view is clamped below to start at x = 0.
		final float x = getWidth()/2 - symbolWidth/2f;
		final int h = getHeight();
		// ascent is negative, so subtracting half of descent + ascent from half the height puts
		// the glyph's vertical center on the view's center.
		float symbolHeight = (textPaint.descent() + textPaint.ascent()) ;
		final float height = h / 2 - symbolHeight / 2.0f;
		// setColor also resets the alpha to the color's own, so the fade is applied again after it
		// on every draw; 50 of 255 is about 20% opacity.
		textPaint.setColor(symbolColor);

		if (fadeSymbol) textPaint.setAlpha(50);
		canvas.drawText(theSymbol, x < 0 ? 0 : x, height > h ? h : height, textPaint);
	}
}
