/*
 * Draws a filled right-angled triangle in the bottom-right corner and a rectangular outline around
 * the layout. It also widens the right padding once, so children do not overlap the triangle.
 * onMeasure sets that padding from the first positive measured height, and onDraw rebuilds the
 * shared Path from the measured size on every frame.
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

public class LinearLayoutWithBorderBottomArrow extends LinearLayout {
	Path path = new Path();
	/**
	 * Whether the right padding for the arrow has already been applied
	 */
	private boolean paddingApplied = false;
	private int arrowPercent = 10;
	private int borderWidth = 4;
	private Paint paint;

	public LinearLayoutWithBorderBottomArrow(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false); // Required for drawings
		// The dp-to-pixel result replaces the default 10 and is then read as a percentage of the
		// height; for example, a value of 42 on a box 100 px tall gives a triangle leg of 42 px.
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
		
		// Inset by the border width so the strokes on the right and bottom edges stay inside the
		// view.
		int w = getMeasuredWidth() - borderWidth;
		int h = getMeasuredHeight() - borderWidth;
		
	    //Set path.
		path.moveTo(w, h);
		float arrowWidth = h * ((float)arrowPercent/100f);
		path.lineTo(w-arrowWidth, h);
		path.lineTo(w, h-arrowWidth);
		path.close();
		 
		paint.setStyle(Paint.Style.FILL); 
		canvas.drawPath(path, paint); //Draw triangle
		
		// The path is not reset after the triangle, so this stroke pass outlines the triangle as
		// well as the rectangle.
		path.moveTo(0, 0);
		path.lineTo(w, 0);
		path.lineTo(w, h);
		path.lineTo(0, h);
		path.lineTo(0, 0);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawPath(path, paint); //Draw border
		
		super.onDraw(canvas);
	}

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int h = getMeasuredHeight();

    	// Apply padding
        if (!paddingApplied && h > 0) {
        	// Uses the same proportion as the triangle leg, minus the border: height 100 and
        	// percent 42 give 38 px. It is applied only once, so later height changes keep the
        	// first padding.
        	final float padding = (float)h * ((float)arrowPercent/100f) - borderWidth;
        	setPadding(getPaddingLeft(), getPaddingTop(), (int)padding, getPaddingBottom());
        	paddingApplied = true;
        }
    }   
}
