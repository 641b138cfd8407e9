/*
 * Click handler whose only action is to make the fragment open its delay prediction provider; it
 * keeps no state besides the fragment.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

final class RefreshClickListener implements View.OnClickListener {

    private final FlightDetailsBaseFragment fragment;

    public RefreshClickListener(FlightDetailsBaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        fragment.openDelayPredictionProvider();
    }
}
