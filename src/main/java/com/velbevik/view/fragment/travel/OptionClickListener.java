package com.velbevik.view.fragment.travel;

import android.view.View;

import org.a.c_2;

/**
 * Forwards a click to the fragment's static handler with the option captured when this listener
 * was created.
 */
final class OptionClickListener implements View.OnClickListener {

    private final FlightDetailsBaseFragment fragment;
    private final c_2 option;

    public OptionClickListener(FlightDetailsBaseFragment fragment, c_2 option) {
        this.fragment = fragment;
        this.option = option;
    }

    @Override
    public final void onClick(View v) {
        FlightDetailsBaseFragment.onOptionClick(fragment, option);
    }
}
