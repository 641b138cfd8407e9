/*
 * A ListView that lets a row be dragged to a new place by painting a bitmap snapshot of it over
 * the list. startDrag takes the snapshot at the height of the last ACTION_DOWN, which
 * dispatchTouchEvent records. While a snapshot exists, onInterceptTouchEvent claims the gesture
 * and onTouchEvent moves it. drop then reorders the ArrayAdapter, and settle animates the snapshot
 * to its final row. dispatchDraw paints the snapshot after the rows, and the animator's end clears
 * all drag state so that a new drag can start.
 */
package com.velbevik.view.component;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * List whose rows can be moved: a long press on a row lifts a copy of it, which follows the
 * finger; on release the row's item moves to the row under the finger (the adapter must be an
 * ArrayAdapter) and the copy glides into its new place.
 */
public class TouchInterceptor extends ListView {

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private int downY;
    private Bitmap dragBitmap;
    /**
     * INVALID_POSITION whenever no drag is under way; it is set together with dragBitmap.
     */
    private int dragPosition = INVALID_POSITION;
    private int dragLeft;
    private float dragTop;
    /**
     * Distance from the row's top to the finger at the press, kept so the copy does not jump under
     * the finger. Pressing 30 px below a row top at 200 keeps the copy's top 30 px above the
     * finger.
     */
    private int grabOffset;
    private ValueAnimator settleAnimator;

    public TouchInterceptor(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Alpha 200 of 255 lets the rows beneath show through the lifted copy.
        paint.setAlpha(200);
        setOnItemLongClickListener(new ItemLongClickListener(this));
    }

    /**
     * Lifts the row under the last touch down; false when there is nothing to move.
     */
    boolean startDrag() {
        // A drag already under way, or an adapter that cannot be reordered, refuses a new one.
        if (dragBitmap != null || !(getAdapter() instanceof ArrayAdapter)) {
            return false;
        }
        int position = pointToPosition(getWidth() / 2, downY);
        // Children are indexed from the first visible row, so position 12 with row 10 first
        // visible is child 2.
        View row = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
        // A row with no size cannot be copied, because createBitmap rejects a zero width or
        // height.
        if (row == null || row.getWidth() == 0 || row.getHeight() == 0) {
            return false;
        }
        dragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(dragBitmap));
        dragPosition = position;
        dragLeft = row.getLeft();
        dragTop = row.getTop();
        grabOffset = downY - row.getTop();
        invalidate();
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = (int) ev.getY();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return dragBitmap != null || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragBitmap == null) {
            return super.onTouchEvent(ev);
        }
        // While the copy glides into place the gesture is swallowed, so further moves cannot
        // restart it.
        if (settleAnimator != null) {
            return true;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // The copy's top follows the finger minus grabOffset and is not clamped to the
                // list.
                dragTop = ev.getY() - grabOffset;
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                endTouch(ev);
                drop((int) ev.getY());
                break;
            case MotionEvent.ACTION_CANCEL:
                endTouch(ev);
                settle(dragPosition);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Lets the list drop its pressed state, since it did not see the gesture end.
     */
    private void endTouch(MotionEvent ev) {
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
    }

    @SuppressWarnings("unchecked")
    private void drop(int y) {
        int target = pointToPosition(getWidth() / 2, y);
        if (target == INVALID_POSITION) {
            // A drop outside the rows goes to the first visible row when it is above the list, and
            // to the last visible row otherwise.
            target = y < 0 ? getFirstVisiblePosition() : getLastVisiblePosition();
        }
        ArrayAdapter<Object> adapter = (ArrayAdapter<Object>) getAdapter();
        // Remove then insert shifts the rows in between: moving item 2 to position 5 slides the
        // items that were at 3 to 5 up by one.
        if (target != dragPosition && target >= 0 && target < adapter.getCount()) {
            Object item = adapter.getItem(dragPosition);
            adapter.remove(item);
            adapter.insert(item, target);
        } else {
            target = dragPosition;
        }
        settle(target);
    }

    private void settle(int position) {
        View row = getChildAt(position - getFirstVisiblePosition());
        // If the target row is off screen, the animation runs from dragTop to dragTop, holding the
        // copy still for 150 ms before it vanishes.
        settleAnimator = ValueAnimator.ofFloat(dragTop, row != null ? row.getTop() : dragTop);
        settleAnimator.setDuration(150L);
        settleAnimator.addUpdateListener(new AnimationInvalidateListener(this));
        settleAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The snapshot is released only here, so dragBitmap stays non-null, and touches
                // stay captured, until the glide ends.
                dragBitmap.recycle();
                dragBitmap = null;
                dragPosition = INVALID_POSITION;
                settleAnimator = null;
                invalidate();
            }
        });
        settleAnimator.start();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dragBitmap != null) {
            // During the glide the animated value, not dragTop, gives the copy's top.
            float top = settleAnimator != null ? (Float) settleAnimator.getAnimatedValue() : dragTop;
            canvas.drawBitmap(dragBitmap, dragLeft, top, paint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (settleAnimator != null) {
            // end() jumps to the final value and runs onAnimationEnd, so the bitmap is released
            // even if the view leaves mid-glide.
            settleAnimator.end();
        }
        super.onDetachedFromWindow();
    }
}
