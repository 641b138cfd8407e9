/*
 * Base round map marker view: each onDraw paints, on top of the image content, a translucent disc
 * with a shadow, the marker color over it, then the text in white when it is not empty. Subclasses
 * share text, color, paint and textBounds and override init, setColorAndText or drawMarker. Both
 * constructors call init, so an overriding init runs before the subclass's own field initializers.
 */
package com.velbevik.osm.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.FontUtils;
import com.velbevik.tools.StringUtils;
import com.runawaytrips.guides.alicante.R;

public class MarkerVector extends androidx.appcompat.widget.AppCompatImageView
{
	protected String text;
	protected int color;

	final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	final Path path = new Path();
	final Rect textBounds = new Rect();
	
	protected Rect clipRect = null;

	static final int SHADOW_COLOR = Color.parseColor("#b2000000");


	@SuppressWarnings("unused")
	public MarkerVector(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	@SuppressWarnings("unused")
	public MarkerVector(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}


	protected void init()
	{
		// On many Android versions hardware rendering ignores shadow layers on shapes other than
		// text, so a software layer is used.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth((int) CursorUtils.dpToPx(6, getResources().getDisplayMetrics()));
		paint.setAntiAlias(true);
		paint.setTextSize(getResources().getDimensionPixelSize(R.dimen.view_marker_text_size_new));
		path.setFillType(Path.FillType.EVEN_ODD);
		paint.setTextAlign(Paint.Align.CENTER);

		// In the layout editor a sample blue marker is shown.
		if (isInEditMode())
		{
			setColorAndText(Color.BLUE, "\uE600");
		}
	}

	public void setColorAndText(int color, String text)
	{
		this.color = color;
		this.text = text;
		// The icon typeface is applied, so the text is drawn as an icon glyph.
		paint.setTypeface(FontUtils.getIconTypeface(getContext()));
		paint.setColor(this.color);
		invalidate();
	}


	/**
	 * Unlike the other setters, this does not call invalidate.
	 */
	public void setTextSize(float textSize)
	{
		paint.setTextSize(textSize);
	}

	public void setMarkerColor(int color)
	{
		this.color = color;
		paint.setColor(color);
		invalidate();
	}


	@SuppressWarnings("unused")
	public void setTypeFace(Typeface typeface)
	{

		paint.setTypeface(typeface);
		invalidate();
	}


	public void setText(String text)
	{
		this.text = text;
		invalidate();
	}


	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		drawMarker(canvas);
	}


	protected void drawMarker(Canvas canvas)
	{
		try
		{
			float diameter = Math.min(getMeasuredWidth(), getMeasuredHeight());
			float radius = diameter / 2.0f;
			paint.setColor(SHADOW_COLOR);
			paint.setShadowLayer(1, 0, 0, Color.BLACK);
			// Radius minus 2 keeps the disc and its 1px shadow inside the view.
			canvas.drawCircle(radius, radius, radius - 2, paint);
			paint.clearShadowLayer();
			paint.setColor(color);
			canvas.drawCircle(radius, radius, radius - 2, paint);

			paint.setColor(Color.WHITE);
			// Empty text returns after both discs are drawn and before getTextBounds is called.
			if (StringUtils.isEmpty(text))
			{
				return;
			}

			paint.getTextBounds(text, 0, text.length(), textBounds);

			canvas.drawText(text, radius, radius - (textBounds.top / 2.0f) - (textBounds.bottom / 2), paint);

		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex, false);
		}
	}
}
