package com.velbevik.view.component;

import android.view.MotionEvent;
import android.view.View;

/**
 * Mirror of FirstToggleTouchListener, with the roles of the two buttons swapped.
 */
final class SecondToggleTouchListener implements android.view.View.OnTouchListener {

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
                ToggleButtonPair.toggleExclusive(group.secondButton, group.firstButton);
                return true;
            }
        }
        // Other actions are not consumed, so the button still gets press feedback.
        return false;
    }

    public SecondToggleTouchListener(ToggleButtonPair group, android.view.View.OnTouchListener wrappedListener) {
        this.group = group;
        this.wrappedListener = wrappedListener;
    }
}
