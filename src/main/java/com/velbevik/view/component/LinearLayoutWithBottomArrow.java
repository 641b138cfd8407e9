/*
 * Draws only a filled right-angled triangle in the bottom-right corner, with legs sized as a
 * percentage of the measured height. On the first measure with a positive height it reserves
 * matching right padding, so children do not cover the triangle.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.velbevik.tools.CursorUtils;
import com.runawaytrips.guides.alicante.R;

public class LinearLayoutWithBottomArrow extends LinearLayout {
	Path path = new Path();
	/**
	 * Whether the right padding for the arrow has already been applied
	 */
	private boolean paddingApplied = false;
	private int arrowPercent = 10;
	private int borderWidth = 4;
	private Paint paint;

	public LinearLayoutWithBottomArrow(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false); // Required for drawings
		// Replaces the default 10; this dp-to-pixel value is used as a percentage of the height,
		// not as a length.
		arrowPercent = (int)(CursorUtils.dpToPx(14, getResources().getDisplayMetrics()));
		paint = new Paint(); 
		
		if (!isInEditMode())
			paint.setColor(ContextCompat.getColor(getContext(), R.color.lightGreyColor));
		else
			setBackgroundColor(Color.BLUE);
		
		paint.setAntiAlias(true); 
		paint.setStyle(Paint.Style.FILL); 
		
		if (isInEditMode()) return;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		path.reset();
		
		// Inset by the border width even though no border is drawn here, which keeps the triangle
		// where the bordered variants place it.
		int w = getMeasuredWidth() - borderWidth;
		int h = getMeasuredHeight() - borderWidth;
		
	    //Set path.
		path.moveTo(w, h);
		// Example: h = 96 and arrowPercent 42 give a leg of 40.32 px; the points (w,h), (w-leg,h)
		// and (w,h-leg) form the triangle.
		float arrowWidth = h * ((float)arrowPercent/100f);
		path.lineTo(w-arrowWidth, h);
		path.lineTo(w, h-arrowWidth);
		path.close();
		 
		canvas.drawPath(path, paint);
		
		super.onDraw(canvas);
	}

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int h = getMeasuredHeight();

    	// Apply padding
        if (!paddingApplied && h > 0) {
        	// Applied once: paddingApplied then stays true, so the padding from the first positive
        	// height is kept.
        	final float padding = (float)h * ((float)arrowPercent/100f) - borderWidth;
        	setPadding(getPaddingLeft(), getPaddingTop(), (int)padding, getPaddingBottom());
        	paddingApplied = true;
        }
    }   
}
