/*
 * Click handler that calls clearArrivalAddress on the TransportFormFragment fixed at construction,
 * whichever view was clicked.
 */
package com.velbevik.view.fragment.accommodation;

import android.view.View;

final class CarCancelClickListener implements View.OnClickListener
{
    private final TransportFormFragment fragment;

    public CarCancelClickListener(TransportFormFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view)
    {
        fragment.clearArrivalAddress();
    }
}
