/*
 * Linear layout that paints its own fill: a rectangle from the corner radius to the right edge,
 * plus a rounded rectangle over the left half, so only the left corners look rounded.
 * setBackgroundColor is redirected to change the fill paint instead of the view background.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.runawaytrips.guides.alicante.R;

public class BalloonsubjectBkgLL extends LinearLayout {

    final RectF rect = new RectF();
    private Paint paint = new Paint();
    private int cornerRadius;

    public BalloonsubjectBkgLL(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        cornerRadius = (int) getResources().getDimension(R.dimen._corner_radius);
        // The real background is made transparent through super, then the fill color is set to
        // transparent through the override. Nothing visible is painted until a color is given.
        super.setBackgroundColor(Color.TRANSPARENT);
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void setBackgroundColor(final int argb) {
        paint.setColor(argb);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        final int w = getWidth();
        final int h = getHeight();

        if (rect != null && paint != null) {
            rect.left = cornerRadius;
            rect.top = 0;
            rect.right = w;
            rect.bottom = h;
            canvas.drawRect(rect, paint);

            rect.left = 0;
            rect.top = 0;
            rect.right = w / 2;
            rect.bottom = h;
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
        }
    }
}
