/*
 * Links two ToggleButtons so that at most one is checked after a tap. Each button gets a touch
 * listener that, on release, flips the tapped button and unchecks the other, running a caller's
 * listener first when one is set. The constructor installs listeners without a caller's listener,
 * and the set*TouchListener methods replace them. setSelected sets both states directly, so
 * exactly one button is checked afterwards.
 */
package com.velbevik.view.component;

import android.view.View;
import android.widget.ToggleButton;

public final class ToggleButtonPair {

    public final ToggleButton firstButton;
    public final ToggleButton secondButton;

    public ToggleButtonPair(final ToggleButton first, final ToggleButton second) {
        firstButton = first;
        secondButton = second;
        // Until a setter is called, taps only toggle.
        setFirstTouchListener(null);
        setSecondTouchListener(null);
    }

    public void setFirstTouchListener(View.OnTouchListener listener) {
        firstButton.setOnTouchListener(new FirstToggleTouchListener(this, listener));
    }

    public void setSecondTouchListener(View.OnTouchListener listener) {
        secondButton.setOnTouchListener(new SecondToggleTouchListener(this, listener));
    }

    /** The first button's label, checked or not. */
    public void setFirstText(CharSequence text) {
        setLabel(firstButton, text);
    }

    public void setSecondText(CharSequence text) {
        setLabel(secondButton, text);
    }

    private static void setLabel(ToggleButton button, CharSequence text) {
        // The same text is used for both states, so the label does not change when checked
        // changes. setText updates the visible label immediately.
        button.setTextOn(text);
        button.setTextOff(text);
        button.setText(text);
    }

    /**
     * Tapping a checked button unchecks it and leaves neither checked. If the first is checked and
     * the second is tapped, the second becomes checked and the first is cleared.
     */
    static void toggleExclusive(ToggleButton toggled, ToggleButton other) {

        toggled.setChecked(!toggled.isChecked());
        other.setChecked(false);
    }

    public void setSelected(boolean selected) {
        // true checks the first button and unchecks the second; false does the reverse.
        firstButton.setChecked(selected);
        secondButton.setChecked(!selected);
    }
}
