/*
 * Click handler that calls pickArrivalAddress on the TransportFormFragment fixed at construction,
 * whichever view was clicked.
 */
package com.velbevik.view.fragment.accommodation;

import android.view.View;

final class CarPickClickListener implements View.OnClickListener
{
    private final TransportFormFragment fragment;

    public CarPickClickListener(TransportFormFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view)
    {
        fragment.pickArrivalAddress();
    }
}
