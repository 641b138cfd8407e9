/*
 * Builds a horizontal bar of three equal-width buttons for walking, driving and exploration. A
 * mode tap stores the mode in AppPreferences, re-marks the selected button from that stored value,
 * then notifies a parent that implements RouteModeListener. The exploration tap only notifies the
 * parent and stores nothing.
 */
package com.velbevik.view.fragment.route;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.runawaytrips.guides.alicante.R;
import com.velbevik.tools.AppPreferences;

/**
 * The route mode bar of a routing map: walking or driving, stored as KEY_ROUTE_MODE, and a way
 * back to the exploration map. The parent fragment, a RouteModeListener, is told of each choice.
 */
public class RouteModeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final LinearLayout bar = new LinearLayout(inflater.getContext());
        bar.setOrientation(LinearLayout.HORIZONTAL);
        // Each mode button carries its mode as an Integer tag, which updateSelection matches
        // against the stored value.
        bar.addView(createModeButton(bar, R.string.route_mode_walk, RouteModeSelection.MODE_WALK));
        bar.addView(createModeButton(bar, R.string.route_mode_drive, RouteModeSelection.MODE_DRIVE));
        final Button exploration = createButton(bar, R.string.route_exploration);
        exploration.setOnClickListener(v -> {
            if (getParentFragment() instanceof RouteModeSelection.RouteModeListener) {
                ((RouteModeSelection.RouteModeListener) getParentFragment()).openExploration();
            }
        });
        bar.addView(exploration);
        // The initial state comes from preferences, so an earlier choice shows as selected when
        // the bar is recreated.
        updateSelection(bar);
        return bar;
    }

    private Button createModeButton(final ViewGroup bar, final int label, final int mode) {
        final Button button = createButton(bar, label);
        button.setTag(mode);
        button.setOnClickListener(v -> {
            AppPreferences.getInstance(v.getContext()).putInt(RouteModeSelection.KEY_ROUTE_MODE, mode);
            // Must follow putInt, because updateSelection reads the mode back from preferences
            // instead of taking it as an argument.
            updateSelection(bar);
            if (getParentFragment() instanceof RouteModeSelection.RouteModeListener) {
                ((RouteModeSelection.RouteModeListener) getParentFragment()).onRouteModeSelected(mode);
            }
        });
        return button;
    }

    private static Button createButton(final ViewGroup bar, final int label) {
        final Button button = new Button(bar.getContext());
        button.setText(label);
        // Zero width with weight 1 makes the three buttons share the bar's width equally.
        button.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return button;
    }

    /**
     * Marks the button of the stored mode as selected.
     */
    private static void updateSelection(final ViewGroup bar) {
        // Falls back to MODE_WALK when nothing is stored; a stored 2 selects the driving button
        // and deselects walking.
        final int mode = AppPreferences.getInstance(bar.getContext()).getInt(RouteModeSelection.KEY_ROUTE_MODE, RouteModeSelection.MODE_WALK);
        for (int i = 0; i < bar.getChildCount(); i++) {
            final View child = bar.getChildAt(i);
            // The exploration button has no tag, so it is never marked selected.
            child.setSelected(child.getTag() instanceof Integer && (Integer) child.getTag() == mode);
        }
    }
}
