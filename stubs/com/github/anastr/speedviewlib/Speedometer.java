/*
 * Stand-in for the SpeedView library (com.github.anastr.speedviewlib), which is not served; only the
 * members the app calls.
 * A gauge of a speed from 0 to 100: a grey arc, the part up to the speed in the indicator's colour
 * and the indicator's text in the middle.
 */
package com.github.anastr.speedviewlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.anastr.speedviewlib.a.a.f;

/**
 * Draws a grey arc from 135 degrees sweeping 270, the part up to the speed in the indicator's
 * colour (speed 50 sweeps 135), and the indicator's text centred.
 */
public class Speedometer extends View {

    /**
     * The range is fixed at 0 to 100 here, where SpeedView lets the minimum and maximum speed be
     * set.
     */
    private static final float MAX_SPEED = 100;
    private static final float START_ANGLE = 135;
    private static final float SWEEP_ANGLE = 270;

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private f indicator;
    private float speed;

    public Speedometer(Context context) {
        this(context, null);
    }

    public Speedometer(Context context, AttributeSet attrs) {
        super(context, attrs);
        arcPaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(24 * getResources().getDisplayMetrics().density);
    }

    public void setIndicator(f indicator) {
        this.indicator = indicator;
        invalidate();
    }

    /** Shows a speed at once, kept between 0 and 100. */
    public void setSpeedAt(float speed) {
        this.speed = Math.max(0, Math.min(MAX_SPEED, speed));
        if (indicator != null) {
            indicator.b = this.speed;
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(heightMeasureSpec) : width;
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = indicator != null && indicator.getWidth() > 0 ? indicator.getWidth() : 8 * getResources().getDisplayMetrics().density;
        float size = Math.min(getWidth(), getHeight()) - stroke;
        float left = (getWidth() - size) / 2;
        float top = (getHeight() - size) / 2;
        arcBounds.set(left, top, left + size, top + size);
        arcPaint.setStrokeWidth(stroke);
        arcPaint.setColor(Color.LTGRAY);
        canvas.drawArc(arcBounds, START_ANGLE, SWEEP_ANGLE, false, arcPaint);
        int color = indicator != null ? indicator.g() : Color.DKGRAY;
        arcPaint.setColor(color);
        canvas.drawArc(arcBounds, START_ANGLE, SWEEP_ANGLE * speed / MAX_SPEED, false, arcPaint);
        textPaint.setColor(color);
        String text = indicator != null ? indicator.d(speed) : String.valueOf((int) speed);
        canvas.drawText(text, getWidth() / 2f, getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }
}
