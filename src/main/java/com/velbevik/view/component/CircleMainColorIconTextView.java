/*
 * Icon text view with a filled circle behind its glyph, defaulting to the destructive button
 * color. Setup happens in initAttributes rather than init, which is left empty: it applies the
 * text style from the attributes, creates the paint and sets the default color. setBackgroundColor
 * sends colors to the paint and keeps the real background transparent.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.velbevik.view.component.police.TextViewStyleBase;
import com.runawaytrips.guides.alicante.R;

public class CircleMainColorIconTextView extends IconTextView {

    private Paint paint;

    public CircleMainColorIconTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public CircleMainColorIconTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected final void initAttributes(final AttributeSet attrs) {
        super.initAttributes(attrs);

        TextViewStyleBase.applyStyle(this, attrs);

        paint = new Paint();
        paint.setAntiAlias(true);
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.buttonDestructiveColor));
    }

    @Override
    protected final void init() {
        // Nothing to do here
    }

    @Override
    public void setBackgroundColor(final int argb) {
        super.setBackgroundColor(Color.TRANSPARENT);
        paint.setColor(argb);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // Compute the Drawing of the circle background
        final int measuredWidth = getMeasuredWidth();
        final int measuredHeight = getMeasuredHeight();
        // The radius is half the smaller side; for example, 60x40 gives radius 20 centred at
        // 30,20. The circle is drawn before super.onDraw so the glyph sits on top.
        canvas.drawCircle(measuredWidth / 2, measuredHeight / 2, Math.min(measuredWidth / 2, measuredHeight / 2), paint);
        super.onDraw(canvas);
    }
}
