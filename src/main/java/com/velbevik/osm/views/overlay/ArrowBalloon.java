/*
 * Draws a triangular pointer with a thin border. A triangle spans the top edge with its tip at the
 * bottom centre and is filled in the border colour. A slightly inset triangle is then filled over
 * it in the arrow colour. Both constructors call the overridable initStyle to prepare colours,
 * paint and path.
 */
package com.velbevik.osm.views.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.velbevik.tools.CursorUtils;
import com.runawaytrips.guides.alicante.R;

public class ArrowBalloon extends View {

	protected int borderColor;
	protected int arrowColor;
	
	final Paint paint = new Paint();
	final Path path = new Path();
	
	public ArrowBalloon(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The paint and path field initializers have already run here, so initStyle and any
		// override of it can configure them.
		initStyle();
	}

	public ArrowBalloon(Context context, AttributeSet attrs) {
		super(context, attrs);
		initStyle();
	}
	
	protected void initStyle() {
		if (!isInEditMode()) {
			borderColor = ContextCompat.getColor(this.getContext(), R.color.ultraLightGreyColor);
			arrowColor = Color.WHITE;
		} else {
			borderColor = Color.RED;
			arrowColor = Color.BLUE;
		}
		
		paint.setStyle(Paint.Style.FILL);
		
		final int px = (int) CursorUtils.dpToPx(6, this.getResources().getDisplayMetrics()); 
		paint.setStrokeWidth(px);
		
		if (!isInEditMode()) {
			path.setFillType(Path.FillType.EVEN_ODD);
		}
	}
	
	/**
	 * Neither setter calls invalidate, so a new colour appears only at the next redraw.
	 */
	public void setColorBorder(int color) {
		borderColor = color;
	}

	public void setColorArrow(int color) {
		arrowColor = color;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		final int width = this.getMeasuredWidth();
		final int height = this.getMeasuredHeight();
		
		if (width < 0 || height < 0) {
			return;
		}
		path.reset();
		
		// Example: in a 20x10 view the outer triangle is (10,10),(0,0),(20,0) and the inner one is
		// (10,9),(1,0),(18,0). This leaves the border colour visible along the slanted edges.
		path.moveTo(width/2, height);
		path.lineTo(0, 0);
		path.lineTo(width, 0);
		path.close();
		
		paint.setColor(borderColor);
		canvas.drawPath(path, paint);
		
		paint.setColor(arrowColor);
		path.reset();
		path.moveTo(width/2, height-1);
		path.lineTo(1, 0);
		path.lineTo(width-2, 0);
		path.close();
		
		canvas.drawPath(path, paint);
		
		super.onDraw(canvas);
	}

}
