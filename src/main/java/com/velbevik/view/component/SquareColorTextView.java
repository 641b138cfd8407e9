/*
 * A square text view drawn over a filled circle. initSquareAttributes, a hook of SquareTextView,
 * creates the circle paint in the compass circle color. setBackgroundColor puts later colors into
 * that paint while keeping the real background transparent. onDraw paints the circle beneath the
 * text, centred, with a radius of half the shorter side.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.runawaytrips.guides.alicante.R;

public class SquareColorTextView extends SquareTextView {

    public SquareColorTextView(final Context context, final AttributeSet attrs, final int defStyle){
        super(context, attrs, defStyle);
    }

    public SquareColorTextView(final Context context, final AttributeSet attrs){
        super(context, attrs);
    }

    @Override
    public void setBackgroundColor(final int color) {

        // Colors set before initSquareAttributes has created the paint are dropped.
        if(circlePaint != null) {
            circlePaint.setColor(color);
        }

        super.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public final void initSquareAttributes(final AttributeSet attrs) {
        super.initSquareAttributes(attrs);
        setWillNotDraw(false);

        circlePaint = new Paint();
        circlePaint.setColor(ContextCompat.getColor(getContext(), R.color.compass_circle_color));
        circlePaint.setAntiAlias(true);
    }

    private Paint circlePaint;

    @Override
    protected void onDraw(final Canvas canvas) {
        // A 60 by 40 view gives centre 30, 20 and radius 20.
        final int x = getMeasuredWidth() / 2;
        final int y = getMeasuredHeight() / 2;
        final int radius = Math.min(x, y);
        canvas.drawCircle(x, y, radius, circlePaint);
        super.onDraw(canvas);
    }
}
