/*
 * Icon text view that measures itself as a square and paints a filled circle under its glyph. The
 * paint is created in init with the journal background color. Later colors go to that paint
 * through setBackgroundColor, which keeps the real background transparent.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.runawaytrips.guides.alicante.R;

/**
 * Icon view drawn on a circle filled with the journal background color.
 */
public class CircleIconJournalTextView extends IconTextView {

     private Paint paint;

    public CircleIconJournalTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    @Override
    protected final void init() {
        super.init();

        // Enables onDraw so the circle gets painted.
        setWillNotDraw(false);

        paint = new Paint();

        paint.setColor(ContextCompat.getColor(getContext(), R.color.icon_journal_bkg));
        paint.setAntiAlias(true);
    }

    public CircleIconJournalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    @Override
    public void setBackgroundColor(int color) {
        // paint is null until init runs, so earlier calls only clear the real background.
        if (paint != null) {
            paint.setColor(color);
        }

        super.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        //Let the maximum width or height be the width
        final int width = Math.max(getMeasuredHeight(), getMeasuredWidth());
        setMeasuredDimension(width, width);
        setText(getText());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Compute the Drawing of the circle background
        int measuredWidth = getMeasuredWidth();
        int measuredHeight = getMeasuredHeight();
        // The radius is half the smaller side; for example, 48x48 gives a circle of radius 24
        // centred at 24,24. It is drawn before super.onDraw so the glyph lands on top.
        canvas.drawCircle(measuredWidth / 2, measuredHeight / 2, Math.min(measuredWidth / 2, measuredHeight / 2), paint);
        super.onDraw(canvas);
    }
}
