/*
 * Click handler that asks the TransportFormFragment fixed at construction to recompute its
 * continue state.
 */
package com.velbevik.view.fragment.accommodation;

import android.view.View;

final class CarSubmitListener implements View.OnClickListener
{
    private final TransportFormFragment fragment;

    public CarSubmitListener(TransportFormFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view)
    {
        fragment.updateContinueState();
    }
}
