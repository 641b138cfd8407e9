/*
 * Click handler that calls pickDepartureAddress on the TransportFormFragment fixed at
 * construction, whichever view was clicked.
 */
package com.velbevik.view.fragment.accommodation;

import android.view.View;

final class CarClearClickListener implements View.OnClickListener
{
    private final TransportFormFragment fragment;

    public CarClearClickListener(TransportFormFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view)
    {
        fragment.pickDepartureAddress();
    }
}
