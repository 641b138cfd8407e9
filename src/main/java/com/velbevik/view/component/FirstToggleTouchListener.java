package com.velbevik.view.component;

import android.view.MotionEvent;
import android.view.View;

/**
 * Wraps an optional caller listener for the first button and makes it exclusive on release.
 */
final class FirstToggleTouchListener implements android.view.View.OnTouchListener {

    private final ToggleButtonPair group;
    private final android.view.View.OnTouchListener wrappedListener;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final ToggleButtonPair group = this.group;
        final android.view.View.OnTouchListener wrappedListener = this.wrappedListener;
        switch(event.getAction()) {
            case MotionEvent.ACTION_UP: {
                // The wrapped listener runs before the toggle. True consumes the release, so the
                // button's own click handling does not toggle it again.
                if (wrappedListener != null) wrappedListener.onTouch(v, event);
                ToggleButtonPair.toggleExclusive(group.firstButton, group.secondButton);
                return true;
            }
        }
        // Other actions are not consumed, so the button still gets press feedback.
        return false;
    }

    public FirstToggleTouchListener(ToggleButtonPair first, android.view.View.OnTouchListener wrappedlistener) {
        group = first;
        wrappedListener = wrappedlistener;
    }
}
