/*
 * Draws a drawable through a matrix made of two parts. baseMatrix fits the picture, centred, into
 * the padded view, and zoomMatrix holds the user's pinch scale and drag offset on top of it. Every
 * touch goes to a ScaleGestureDetector and to drag before normal dispatch, and both update
 * zoomMatrix and call applyMatrix. applyMatrix combines the two matrices into drawMatrix and pulls
 * the picture back so that it covers or centres the view. resetZoom recomputes the fit and clears
 * the zoom on each new drawable or size change.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that fits its picture in the view and lets the user pinch to zoom (up to
 * MAX_SCALE) and drag the zoomed picture. Touches reach the zoom before any touch listener, so the
 * screens can still watch taps and flings; a new picture starts unzoomed.
 */
public class ZoomableImageView extends AppCompatImageView {
    private static final float MAX_SCALE = 4f;

    private final Matrix baseMatrix = new Matrix();
    private final Matrix zoomMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    /**
     * Total zoom over the fitted size, kept between 1 and MAX_SCALE by onScale.
     */
    private float scale = 1f;
    private float lastX, lastY;
    /**
     * Number of fingers down, counted from the pointer actions; a drag moves the picture only when
     * exactly one is down.
     */
    private int activePointers;

    public ZoomableImageView(Context context) {
        this(context, null);
    }

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MATRIX scale type makes the view draw with setImageMatrix, which every other step relies
        // on.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                // The requested factor is clamped, then recomputed from the clamped target. At
                // scale 3.5, a factor of 1.5 asks for 5.25 and is held at 4, so the applied factor
                // becomes 4 / 3.5 ≈ 1.14.
                float target = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
                factor = target / scale;
                scale = target;
                // Scaling around the focus point keeps the spot between the fingers fixed on
                // screen.
                zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetZoom();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        drag(event);
        return super.dispatchTouchEvent(event);
    }

    /**
     * Claiming every event keeps the whole gesture, including moves and further fingers, coming to
     * this view; an unconsumed ACTION_DOWN would end delivery.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    private void drag(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = x;
                lastY = y;
                activePointers = 1;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                activePointers++;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                activePointers--;
                break;
            case MotionEvent.ACTION_MOVE:
                // Dragging needs a single finger, a zoom above 1 and no pinch in progress, so
                // pinches only scale and an unzoomed picture never moves.
                if (activePointers == 1 && scale > 1f && !scaleDetector.isInProgress()) {
                    zoomMatrix.postTranslate(x - lastX, y - lastY);
                    applyMatrix();
                }
                break;
            default:
                break;
        }
        // The last point is updated on every event, pointer changes included, so the next move is
        // measured from the latest position.
        lastX = x;
        lastY = y;
    }

    private void resetZoom() {
        if (zoomMatrix == null) {
            // the super constructor may set a picture before the fields exist
            return;
        }
        scale = 1f;
        zoomMatrix.reset();
        baseMatrix.reset();
        Drawable drawable = getDrawable();
        // These sizes exclude padding. Before layout they are zero or less, so the fit is skipped
        // and the base stays the identity matrix.
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (drawable != null && width > 0 && height > 0 && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            baseMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, width, height), Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    /** Keeps the zoomed picture covering the view where it can, then draws it. */
    private void applyMatrix() {
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(zoomMatrix);
        Drawable drawable = getDrawable();
        if (drawable != null) {
            RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawMatrix.mapRect(rect);
            // fit gives the shift for each axis: it centres the picture when the picture is
            // smaller than the view, and otherwise closes any gap at an edge.
            float dx = fit(rect.left, rect.right, getWidth() - getPaddingLeft() - getPaddingRight());
            float dy = fit(rect.top, rect.bottom, getHeight() - getPaddingTop() - getPaddingBottom());
            if (dx != 0 || dy != 0) {
                // The correction goes into zoomMatrix as well, so the kept offset never drifts
                // past an edge.
                zoomMatrix.postTranslate(dx, dy);
                drawMatrix.postTranslate(dx, dy);
            }
        }
        setImageMatrix(drawMatrix);
    }

    private static float fit(float start, float end, int size) {
        float length = end - start;
        if (length <= size) {
            // When the picture is smaller than the view it is centred: a 200 px wide picture at
            // left 80 in a 300 px view gets (300 - 200) / 2 - 80 = -30.
            return (size - length) / 2f - start;
        }
        // When the picture is larger, a gap at the start, e.g. start 20, gives a shift of -20; a
        // gap at the end, e.g. end 980 in a 1000 px view, gives +20.
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0;
    }
}
