/*
 * Click handler bound to an index: any tap calls the fragment's showConnectingFlight with the
 * stored position, so each row needs its own instance.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

final class PositionClickListener implements View.OnClickListener {

    private final FlightDetailsBaseFragment fragment;
    private final int position;

    public PositionClickListener(FlightDetailsBaseFragment fragment, int position) {
        this.fragment = fragment;
        this.position = position;
    }

    @Override
    public final void onClick(View v) {
        fragment.showConnectingFlight(position);
    }
}
