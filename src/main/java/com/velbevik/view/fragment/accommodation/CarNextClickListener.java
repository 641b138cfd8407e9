/*
 * Click handler that calls toggleSameAsPickUp on the TransportFormFragment fixed at construction,
 * whichever view was clicked.
 */
package com.velbevik.view.fragment.accommodation;

import android.view.View;

final class CarNextClickListener implements View.OnClickListener
{
    private final TransportFormFragment fragment;

    public CarNextClickListener(TransportFormFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view)
    {
        fragment.toggleSameAsPickUp();
    }
}
