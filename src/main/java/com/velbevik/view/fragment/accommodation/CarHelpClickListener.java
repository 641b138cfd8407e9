/*
 * Click handler that calls clearDepartureAddress on the TransportFormFragment fixed at
 * construction, whichever view was clicked.
 */
package com.velbevik.view.fragment.accommodation;

import android.view.View;

final class CarHelpClickListener implements View.OnClickListener
{
    private final TransportFormFragment fragment;

    public CarHelpClickListener(TransportFormFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view)
    {
        fragment.clearDepartureAddress();
    }
}
