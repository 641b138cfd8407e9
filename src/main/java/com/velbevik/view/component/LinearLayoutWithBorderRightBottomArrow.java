/*
 * Draws a filled right-angled triangle in the bottom-right corner and a single vertical line down
 * the right edge. It reserves right padding once, so children stay clear of the triangle. The
 * triangle size is a percentage of the measured height, computed the same way in onMeasure for the
 * padding and in onDraw for the shape.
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

public class LinearLayoutWithBorderRightBottomArrow extends LinearLayout {
	Path path = new Path();
	/**
	 * Whether the right padding for the arrow has already been applied
	 */
	private boolean paddingApplied = false;
	private int arrowPercent = 10;
	private int borderWidth = 4;
	private Paint paint;

	public LinearLayoutWithBorderRightBottomArrow(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false); // Required for drawings
		// Overwrites the default 10 with a dp-to-pixel value, which is then read as a percentage
		// of the height rather than as a length.
		arrowPercent = (int)(CursorUtils.dpToPx(14, getResources().getDisplayMetrics()));
		paint = new Paint(); 
		
		// In the editor preview the paint keeps Paint's default black and the layout gets a blue
		// background.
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
		
		// The path is not reset, so the stroke pass also outlines the triangle drawn above before
		// adding the right-hand line from top to bottom.
		path.moveTo(w, 0);
		path.lineTo(w, h);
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
        	// Example: a measured height of 200 and percent 42 give 84 - 4 = 80 px of right
        	// padding; the flag stops it from being recomputed on later measures.
        	final float padding = (float)h * ((float)arrowPercent/100f) - borderWidth;
        	setPadding(getPaddingLeft(), getPaddingTop(), (int)padding, getPaddingBottom());
        	paddingApplied = true;
        }
    }   
}
