/*
 * An icon text view whose background is drawn as a rounded rectangle behind the text.
 * setBackgroundColor is redirected into a paint, and the real background is made transparent.
 * onDraw fills the view's measured size with that paint using 4-pixel corners before the text is
 * drawn over it.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.runawaytrips.guides.alicante.R;

public class RoundIconTextView extends IconTextView {

    public RoundIconTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundIconTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    private Paint paint;

    @Override
    protected final void init() {
        super.init();

        // The paint must exist before the setBackgroundColor calls below, because the override
        // writes the color into it.
        paint = new Paint();
        paint.setAntiAlias(true);

        if (this.isInEditMode()) {
            // Red is used only as a layout-editor preview.
            setBackgroundColor(Color.RED);
        } else {
            setBackgroundColor(ContextCompat.getColor(getContext(), R.color.guideButtonsRoundBkg));
        }
    }

    @Override
    public void setBackgroundColor(final int color) {
        paint.setColor(color);
        super.setBackgroundColor(Color.TRANSPARENT);
    }

    final RectF bounds = new RectF();

    protected void onDraw(final Canvas canvas) {
        // Left and top stay 0, so the rectangle always starts at the view origin, and it is
        // resized to the current measured size on every draw.
        bounds.right = getMeasuredWidth();
        bounds.bottom = getMeasuredHeight();
        canvas.drawRoundRect(bounds, ROUND_PXL, ROUND_PXL, paint);
        super.onDraw(canvas);
    }

    /**
     * Corner radius in raw pixels, not scaled for screen density.
     */
    private static final float ROUND_PXL = 4.0f;
}
