/*
 * Starts dragging a visit row as soon as its handle is pressed, by passing the row's holder to
 * VisitCallbacks.startDrag.
 */
package com.velbevik.view.fragment.trip.visitswitch.holder;

import android.view.MotionEvent;
import android.view.View;

import com.velbevik.view.fragment.trip.visitswitch.VisitCallbacks;

/**
 * Drag handle of a visit row: touching it starts dragging the row.
 */
final class DragTouchListener implements View.OnTouchListener {
    private final VisitRowViewHolder holder;
    private final VisitCallbacks callbacks;

    DragTouchListener(VisitRowViewHolder holder, VisitCallbacks callbacks) {
        this.holder = holder;
        this.callbacks = callbacks;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the first finger down starts the drag; moves and lifts are left to the drag itself.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && callbacks != null) {
            callbacks.startDrag(holder);
        }
        // The event is not consumed, so the handle's other touch handling still receives it.
        return false;
    }
}
