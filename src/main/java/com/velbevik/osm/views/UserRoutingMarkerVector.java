/*
 * Routing marker view that fills a downward arrow in dark grey across its whole measured size,
 * rebuilding the path on every draw. The paint style is FILL, so the stroke width, join and cap
 * set in initPaint do not change the filled shape.
 */
package com.velbevik.osm.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;
import com.runawaytrips.guides.alicante.R;

public class UserRoutingMarkerVector extends View
{
	final Paint paint = new Paint();
	final Path path = new Path();

	@SuppressWarnings("unused")
	public UserRoutingMarkerVector(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initPaint();
	}

	@SuppressWarnings("unused")
	public UserRoutingMarkerVector(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initPaint();
	}

	private void initPaint()
	{
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth((int) CursorUtils.dpToPx(5, getResources().getDisplayMetrics()));
		paint.setAntiAlias(true);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setColor(ContextCompat.getColor(getContext(), R.color.darkGreyColor));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		try
		{
			int size = getMeasuredWidth();
			int height = getMeasuredHeight();
			// Resetting keeps the new outline from being appended to the previous draw's path.
			path.reset();
			// arrow pointing down: a shaft in the upper half, a triangular head in the lower half
			int p = 0;
			// Coordinates use integer division. For a 30 by 40 view the shaft spans x 10 to 20
			// from y 0 to 20, and the head runs from (30,20) to the tip at (15,40) and back to
			// (0,20).
			path.moveTo(p + ((size - p) / 3), p );
			path.lineTo((size - ((size - p) / 3)), p);
			path.lineTo(size - ((size - p) / 3), height - ((height - p) / 2));
			path.lineTo(size + p, height - ((height - p) / 2));
			path.lineTo((size - p) / 2, height + p);
			path.lineTo(p, height - ((height - p) / 2));
			path.lineTo(p + ((size - p) / 3), height - ((height - p) / 2));
			path.lineTo(p + ((size - p) / 3), p );

			canvas.drawPath(path, paint);

		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex, false);
		}

		super.onDraw(canvas);
	}

}
