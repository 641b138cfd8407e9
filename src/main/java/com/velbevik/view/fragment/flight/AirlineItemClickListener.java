/*
 * Forwards a suggestion row tap to the selection callback with the row's airline name and codes.
 */
package com.velbevik.view.fragment.flight;

import android.view.View;

final class AirlineItemClickListener implements View.OnClickListener
{
    private final FlightSearchFragment.AirlineViewHolder holder;
    private final FlightSearchFragment.AirlineSelectedCallback callback;

    public AirlineItemClickListener(FlightSearchFragment.AirlineViewHolder holder, FlightSearchFragment.AirlineSelectedCallback callback)
    {
        this.holder = holder;
        this.callback = callback;
    }

    @Override
    public void onClick(View v)
    {
        // Reads the holder fields at click time, so a recycled holder reports whatever row was
        // bound to it last.
        callback.onAirlineSelected(holder.airlineName, holder.iataCode, holder.icaoCode);
    }

}
