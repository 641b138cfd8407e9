/*
 * Passes each fab menu click, with the clicked view, to BaseTripListFragment's static
 * onFabItemClick together with the owning fragment.
 */
package com.velbevik.view.fragment.trip;

import android.view.View;

import com.velbevik.view.component.FabMenu;

/**
 * Forwards the fab menu clicks to the trip list fragment.
 */
final class FabMenuListener implements FabMenu.ActionListener
{
    private final BaseTripListFragment owner;

    public FabMenuListener(BaseTripListFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public final void onActionClick(View view)
    {
        owner.onClick(view);
    }
}
