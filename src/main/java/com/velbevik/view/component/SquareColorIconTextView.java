/*
 * A square icon text view drawn over a filled circle. initSquareIcon, a hook of
 * SquareIconTextView, creates the circle paint in a light shadow color. setBackgroundColor puts
 * later colors into that paint and keeps the real background transparent. onMeasure forces a
 * square of the larger measured side, so the circle drawn in onDraw fills the square.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.runawaytrips.guides.alicante.R;

public class SquareColorIconTextView extends SquareIconTextView {

    public SquareColorIconTextView(final Context context, final AttributeSet attrs, final int defStyle){
        super(context, attrs, defStyle);
    }

    public SquareColorIconTextView(final Context context, final AttributeSet attrs){
        super(context, attrs);
    }

    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int size = Math.max(getMeasuredHeight(), getMeasuredWidth());
        setMeasuredDimension(size, size);
        this.setText(this.getText());
    }

    @Override
    public void setBackgroundColor(final int color) {

        // A color set before initSquareIcon has created the paint is dropped, and the default
        // shadow color stays.
        if (circlePaint != null) {
            circlePaint.setColor(color);
        }

        super.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected final void initSquareIcon() {
        super.initSquareIcon();

        // Turns drawing on so onDraw runs and paints the circle.
        setWillNotDraw(false);

        circlePaint = new Paint();
        circlePaint.setColor(ContextCompat.getColor(getContext(), R.color.shadow_light_light));
        circlePaint.setAntiAlias(true);
    }

    private Paint circlePaint;

    @Override
    protected void onDraw(final Canvas canvas) {
        final int x = getMeasuredWidth() / 2;
        final int y = getMeasuredHeight() / 2;
        // A 48 by 48 measure gives centre 24, 24 and radius 24; on a non-square size the shorter
        // half sets the radius.
        final int radius = Math.min(x, y);
        canvas.drawCircle(x, y, radius, circlePaint);
        super.onDraw(canvas);
    }

}
