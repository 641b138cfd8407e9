/*
 * Draws a round download indicator in one of four states chosen by flags that showIdle,
 * showLocked, showInProgress and setProgressValue set together. Each setter clears the label and
 * invalidates, so onDraw repaints. onDraw fits a ring to the smaller padded side and fills a disc
 * behind it. It then tests the flags in a fixed order: indeterminate, determinate, locked, else
 * idle. The indeterminate state keeps scheduling its own redraws while shown, turning its arc by
 * elapsed uptime.
 */
package com.velbevik.view.component.waiting;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.velbevik.tools.FontUtils;
import com.runawaytrips.guides.alicante.R;

/**
 * Round download indicator of a guide row. Idle shows a download arrow, locked a padlock,
 * determinate the progress as an arc with its percentage, and indeterminate a turning arc around
 * the optional label glyph (drawn in the icon font).
 */
public class CircularDownloadProgressView extends View {

    /** Turns per second of the indeterminate arc. */
    private static final float SPIN_SPEED = 0.8f;

    /**
     * Both flags are public and checked in onDraw with indeterminate first, so it wins when both
     * are true. Writing them directly does not invalidate; the caller must.
     */
    public boolean determinate;
    public boolean indeterminate;
    /** Icon-font glyph shown in the middle while indeterminate; null for none. */
    public String label;

    /** Disc behind the ring. */
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Full ring the progress arc runs over. */
    public final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private final RectF shackleRect = new RectF();
    private final Path path = new Path();

    /**
     * Idle and locked colours are fixed at construction; only mainColor can change afterwards.
     */
    private final int idleColor;
    private final int lockedColor;
    private int mainColor;
    private boolean locked;
    /**
     * Kept within 0..100 by setProgressValue and used as the arc's share of a full turn.
     */
    private int progress;

    public CircularDownloadProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        idleColor = ContextCompat.getColor(context, R.color.green);
        lockedColor = ContextCompat.getColor(context, R.color.risk_alert_orange);
        mainColor = ContextCompat.getColor(context, R.color.mainColor);

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(ContextCompat.getColor(context, R.color.white));
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setColor(ContextCompat.getColor(context, R.color.ultraLightGreyColor));
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        iconPaint.setStrokeCap(Paint.Cap.ROUND);
        iconPaint.setStrokeJoin(Paint.Join.ROUND);
        textPaint.setTextAlign(Paint.Align.CENTER);
        if (!isInEditMode()) {
            // Outside the layout editor, the percentage and label are drawn in the icon typeface.
            textPaint.setTypeface(FontUtils.getIconTypeface(context.getApplicationContext()));
        }
    }

    /**
     * Colour of the progress arc and of the percentage or label.
     */
    public void setMainColor(int color) {
        mainColor = color;
        invalidate();
    }

    public void showIdle() {
        setState(false, false, false);
    }

    public void showLocked() {
        setState(false, false, true);
    }

    public void showInProgress() {
        setState(false, true, false);
    }

    /**
     * Shows value percent (clamped to 0..100) as a determinate arc.
     */
    public void setProgressValue(int value) {
        // Clamping turns, for example, 150 into 100 and -5 into 0.
        progress = Math.max(0, Math.min(100, value));
        setState(true, false, false);
    }

    /**
     * Clears label on every state change, so a label for the indeterminate state must be set after
     * showInProgress or it is dropped.
     */
    private void setState(boolean determinate, boolean indeterminate, boolean locked) {
        this.determinate = determinate;
        this.indeterminate = indeterminate;
        this.locked = locked;
        this.label = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Worked example: a 100×100 view without padding gives size 100, stroke max(2, 8.33) =
        // 8.33 and radius 45.83. The stroke is centred on the radius, so the ring's outer edge
        // reaches 50 and stays inside the view. A size of 12 gives the minimum stroke of 2 and a
        // radius of 5.
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.min(width, height);
        // Before layout, or when padding eats the whole view, nothing is drawn.
        if (size <= 0) {
            return;
        }
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        float stroke = Math.max(2f, size / 12f);
        float radius = (size - stroke) / 2f;
        ring.set(cx - radius, cy - radius, cx + radius, cy + radius);

        canvas.drawCircle(cx, cy, radius, fillPaint);
        trackPaint.setStrokeWidth(stroke);
        arcPaint.setStrokeWidth(stroke);

        if (indeterminate) {
            canvas.drawCircle(cx, cy, radius, trackPaint);
            // One turn takes round(1000 / 0.8) = 1250 ms. At 625 ms into a period, turn is 180°.
            // Canvas angles start at three o'clock and run clockwise, so subtracting 90° puts turn
            // 0 at the top, with a 90° sweep behind it.
            long periodMs = Math.max(1, Math.round(1000f / SPIN_SPEED));
            float turn = (SystemClock.uptimeMillis() % periodMs) * 360f / periodMs;
            arcPaint.setColor(mainColor);
            canvas.drawArc(ring, turn - 90f, 90f, false, arcPaint);
            if (label != null && label.length() > 0) {
                drawCentredText(canvas, label, cx, cy, radius * 1.1f);
            }
            // The redraw loop stops once the view is not shown and restarts only when something
            // invalidates it again.
            if (isShown()) {
                postInvalidateOnAnimation();
            }
        } else if (determinate) {
            canvas.drawCircle(cx, cy, radius, trackPaint);
            arcPaint.setColor(mainColor);
            // The arc starts at the top and runs clockwise; progress 25 gives a 90° sweep.
            canvas.drawArc(ring, -90f, 360f * progress / 100f, false, arcPaint);
            drawCentredText(canvas, progress + "%", cx, cy, radius * 0.6f);
        } else if (locked) {
            // Locked and idle draw the ring with iconPaint in their own colour. They reset it to
            // STROKE each time, undoing the FILL left by drawPadlock.
            iconPaint.setColor(lockedColor);
            iconPaint.setStyle(Paint.Style.STROKE);
            iconPaint.setStrokeWidth(stroke);
            canvas.drawCircle(cx, cy, radius, iconPaint);
            drawPadlock(canvas, cx, cy, radius);
        } else {
            iconPaint.setColor(idleColor);
            iconPaint.setStyle(Paint.Style.STROKE);
            iconPaint.setStrokeWidth(stroke);
            canvas.drawCircle(cx, cy, radius, iconPaint);
            drawArrow(canvas, cx, cy, radius);
        }
    }

    private void drawCentredText(Canvas canvas, String text, float cx, float cy, float textSize) {
        textPaint.setColor(mainColor);
        textPaint.setTextSize(textSize);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // Shifting the baseline by half of ascent plus descent centres the glyphs on cy. Ascent is
        // negative, so ascent -10 and descent 3 give a baseline at cy + 3.5.
        canvas.drawText(text, cx, cy - (metrics.ascent + metrics.descent) / 2f, textPaint);
    }

    /** Downward arrow over a base line. */
    private void drawArrow(Canvas canvas, float cx, float cy, float radius) {
        float top = cy - radius * 0.5f;
        float tip = cy + radius * 0.2f;
        float wing = radius * 0.3f;
        canvas.drawLine(cx, top, cx, tip, iconPaint);
        path.reset();
        path.moveTo(cx - wing, tip - wing);
        path.lineTo(cx, tip);
        path.lineTo(cx + wing, tip - wing);
        canvas.drawPath(path, iconPaint);
        float base = cy + radius * 0.45f;
        canvas.drawLine(cx - radius * 0.4f, base, cx + radius * 0.4f, base, iconPaint);
    }

    /** Padlock: a filled body under a shackle. */
    private void drawPadlock(Canvas canvas, float cx, float cy, float radius) {
        float bodyHalf = radius * 0.38f;
        float bodyTop = cy - radius * 0.05f;
        float bodyBottom = cy + radius * 0.45f;
        float shackle = radius * 0.24f;
        // The shackle's rectangle is 2·shackle tall and ends at bodyTop. The upper half-arc
        // therefore ends at bodyTop − shackle, where the two legs start and run down to the body.
        shackleRect.set(cx - shackle, bodyTop - shackle * 2f, cx + shackle, bodyTop);
        canvas.drawArc(shackleRect, 180f, 180f, false, iconPaint);
        canvas.drawLine(cx - shackle, bodyTop - shackle, cx - shackle, bodyTop, iconPaint);
        canvas.drawLine(cx + shackle, bodyTop - shackle, cx + shackle, bodyTop, iconPaint);
        // The shackle stays stroked; only the body is filled.
        iconPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(cx - bodyHalf, bodyTop, cx + bodyHalf, bodyBottom, iconPaint);
    }
}
