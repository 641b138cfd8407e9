/*
 * Checks that ToggleButtonPair, when its buttons are tapped, flips the tapped one and never leaves
 * both checked, with none checked allowed. It also checks that an IconTextViewToggle checked while
 * disabled shows its checked text once enabled again.
 */
package com.velbevik.view.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.runawaytrips.guides.alicante.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ToggleButtonPairTest {

    /**
     * A DOWN then an UP at the same point and time form a tap sent through dispatchTouchEvent, so
     * any touch listener the pair installs sees it; performClick would bypass such a listener.
     */
    private static void touch(ToggleButton button) {
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void aTouchFlipsTheTouchedButtonAndNeverLeavesBothChecked() {
        ToggleButton first = new ToggleButton(RuntimeEnvironment.getApplication());
        ToggleButton second = new ToggleButton(RuntimeEnvironment.getApplication());
        ToggleButtonPair pair = new ToggleButtonPair(first, second);

        // setSelected(true) is expected to check the first button and uncheck the second.
        pair.setSelected(true);
        assertTrue(first.isChecked());
        assertFalse(second.isChecked());

        touch(second);
        assertTrue(second.isChecked());
        assertFalse(first.isChecked());

        // A second tap on the already checked button unchecks it without checking the other, so a
        // state with neither checked is reachable.
        touch(second);
        assertFalse(second.isChecked());
        assertFalse(first.isChecked());
    }

    @Test
    public void aToggleEnabledAgainShowsItsCheckedState() {
        IconTextViewToggle toggle = new IconTextViewToggle(RuntimeEnvironment.getApplication(), null);
        toggle.setTexts("Visit", "Added", "Add");
        toggle.setEnabledState(false);
        // The checked state is set while the toggle is disabled; once enabled it must show
        // "Added", the second of the three texts given to setTexts.
        toggle.setChecked(true);
        toggle.setEnabledState(true);
        assertEquals("Added", ((TextView) toggle.findViewById(R.id.iconBtn)).getText().toString());
    }
}
