/*
 * Forwards each checked-state change to the static TransportFormFragment.hideArrivalContainer,
 * together with the view given at construction; it holds no fragment instance.
 */
package com.velbevik.view.fragment.accommodation;

import android.view.View;
import android.widget.CompoundButton;

final class CarToggleListener implements CompoundButton.OnCheckedChangeListener
{
    private final View toggleView;

    public CarToggleListener(View toggleView)
    {
        this.toggleView = toggleView;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked)
    {
        TransportFormFragment.hideArrivalContainer(toggleView, isChecked);
    }
}
