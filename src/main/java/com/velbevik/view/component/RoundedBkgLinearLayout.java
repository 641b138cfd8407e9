/*
 * A LinearLayout that paints its own background in one of two modes chosen by plainBackground. In
 * plain mode setBackgroundColor passes the color straight to the view background, and measuring is
 * left alone. Otherwise the color goes into a paint and the real background stays transparent. In
 * that mode onMeasure forces a square of the larger side, and onDraw fills a centred circle
 * touching the shorter edges.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.runawaytrips.guides.alicante.R;

public class RoundedBkgLinearLayout extends LinearLayout {

    private Paint paint;
    private boolean plainBackground = true;

    public RoundedBkgLinearLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // ViewGroups skip onDraw by default; enabling drawing lets the circle be painted.
        setWillNotDraw(false);

        if (plainBackground) {
            if (!isInEditMode()) {
                setBackgroundColor(ContextCompat.getColor(getContext(), R.color.compass_circle_color));
            } else {
                setBackgroundColor(Color.BLUE);
            }
        } else {
            paint = new Paint();

            if (!isInEditMode()) {
                paint.setColor(ContextCompat.getColor(getContext(), R.color.compass_circle_color));
            } else {
                // In the editor this routes blue through the override into the paint created just
                // above.
                setBackgroundColor(Color.BLUE);
            }

            paint.setAntiAlias(true);
        }
    }

    @Override
    public void setBackgroundColor(final int color) {
        if (plainBackground) {
            super.setBackgroundColor(color);
            return;
        }

        // The paint is released on detach, so a color set afterwards is dropped.
        if (paint != null) {
            paint.setColor(color);
        }

        super.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        paint = null;
    }

    protected void onDraw(final Canvas canvas) {

        if(!plainBackground) {
            final int x = getMeasuredWidth() / 2;
            final int y = getMeasuredHeight() / 2;
            // A 100 by 60 measure gives centre 50, 30 and radius 30; after the square measure
            // below it is 100 by 100 with radius 50.
            final int radius = Math.min(x, y);

            canvas.drawCircle(x, y, radius, paint);
        }
        super.onDraw(canvas);
    }

    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if(plainBackground) {
            return;
        }

        final int size = Math.max(getMeasuredHeight(), getMeasuredWidth());
        setMeasuredDimension(size, size);
    }
}
