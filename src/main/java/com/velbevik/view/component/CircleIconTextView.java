/*
 * Icon text view that paints a filled circle behind its glyph through ViewUtils.drawBackground.
 * init creates the paint and sets the default round-button color. Later setBackgroundColor calls
 * recolor the paint, keep the real background transparent and request a redraw.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.velbevik.tools.ViewUtils;
import com.runawaytrips.guides.alicante.R;

public class CircleIconTextView extends IconTextView {

    private Paint paint;

    public CircleIconTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public CircleIconTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init() {
        super.init();

        paint = new Paint();
        paint.setAntiAlias(true);
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.guideButtonsRoundBkg));
    }

    @Override
    public void setBackgroundColor(final int argb) {
        paint.setColor(argb);
        super.setBackgroundColor(Color.TRANSPARENT);
        invalidate();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // Compute the Drawing of the circle background
        ViewUtils.drawBackground(this, paint, canvas);
        // The circle is drawn first so the glyph is painted over it.
        super.onDraw(canvas);
    }
}
