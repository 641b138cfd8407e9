/*
 * A score badge drawn as a ring: a white filled disc, then an arc starting at the top and sweeping
 * clockwise over score percent of the circle in the score color. The rest of the ring is drawn in
 * a light grey. initAttributes builds both paints and the colors, and setBackgroundColor is turned
 * into the score color while the real background is made transparent. setScore only stores the
 * value, so the ring changes on the next draw, and init is overridden with an empty body.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.velbevik.tools.CursorUtils;
import com.velbevik.view.component.police.TextViewStyleBase;
import com.runawaytrips.guides.alicante.R;

public class ScoreColorTextView extends IconTextView {

    public ScoreColorTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public ScoreColorTextView(final Context context, final AttributeSet attrs) {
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
    protected final void init() {
    }

    @Override
    protected final void initAttributes(final AttributeSet attrs) {
        super.initAttributes(attrs);
        TextViewStyleBase.applyStyle(this, attrs);

        backgroundColor = ContextCompat.getColor(getContext(), R.color.ultraLightGreyBkgColor);
        // strokeInset is static, so this 2 dp value in pixels replaces the 20 default for every
        // instance; it also serves as the stroke width.
        strokeInset = (int) CursorUtils.dpToPx(2, getResources().getDisplayMetrics());

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(ContextCompat.getColor(getContext(), R.color.white));
        fillPaint.setStyle(Paint.Style.FILL);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeInset);
        strokePaint.setColor(ContextCompat.getColor(getContext(), R.color.green));

        // Must come after strokePaint is created, since the override sets its color; it also makes
        // the grey the initial score color.
        setBackgroundColor(backgroundColor);

        if (isInEditMode()) {
            // Preview score shown in the layout editor.
            setScore(60);
        }
    }

    private int scoreColor;
    private int backgroundColor;

    @Override
    public void setBackgroundColor(final int color) {
        super.setBackgroundColor(Color.TRANSPARENT);
        this.scoreColor = color;
        strokePaint.setColor(color);
    }

    private int score;
    private RectF arcBounds;
    private static int strokeInset = 20;
    private Paint fillPaint;
    private Paint strokePaint;

    public void setScore(final int score) {
        this.score = score;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // The score is read as a percentage: 60 gives 216 degrees, with integer division dropping
        // any fraction.
        final int degrees = score * 360 / 100;

        // The bounds are computed once, from the first draw's size, as a square of the larger side
        // inset by the stroke width. They are not recomputed if the view is later resized.
        if(arcBounds == null) {
            final int height = Math.max(getMeasuredWidth(), getMeasuredHeight());
            arcBounds = new RectF(strokeInset, strokeInset, height - strokeInset, height - strokeInset);
        }

        canvas.drawCircle(arcBounds.centerX(), arcBounds.centerY(), Math.max(arcBounds.width() / 2, arcBounds.height() / 2), fillPaint);
        if (degrees <= 0) {
            // No score: full ring in background color
            strokePaint.setColor(backgroundColor);
            canvas.drawArc(arcBounds, 270, 360, false, strokePaint);
        } else {
            // score arc
            strokePaint.setColor(scoreColor);
            canvas.drawArc(arcBounds, 270, degrees, false, strokePaint);

            // continue with background color for remaining
            strokePaint.setColor(backgroundColor);
            // For 216 degrees the remaining arc starts at (216 + 270) % 360 = 126 and sweeps (360
            // - 126 + 270) % 360 = 144, so the two arcs together close the ring; at score 100 the
            // remainder sweep is 0.
            final int offsetDegree = (degrees + 270) % 360;
            canvas.drawArc(arcBounds, offsetDegree, (360 - offsetDegree + 270) % 360, false, strokePaint);
        }
        super.onDraw(canvas);
    }

}
