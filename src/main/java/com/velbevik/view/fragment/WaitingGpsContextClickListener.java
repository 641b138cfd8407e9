/*
 * Click handler on the GPS waiting screen that opens location settings through WaitingGPSFragment,
 * holding both the owning fragment and a Context fixed when the listener is built.
 */
package com.velbevik.view.fragment;

import android.content.Context;
import android.view.View;

/**
 * Passes the Context captured at construction, not the clicked view's context, to
 * WaitingGPSFragment.openLocationSettings.
 */
final class WaitingGpsContextClickListener implements View.OnClickListener
{
   private final WaitingGPSFragment owner;
   private final Context context;

   public WaitingGpsContextClickListener(WaitingGPSFragment waitinggpsfragment,
                                         Context context)
   {
      this.owner = waitinggpsfragment;
      this.context = context;
   }

   @Override
   public final void onClick(View view)
   {
      WaitingGPSFragment.openLocationSettings(owner, context);
   }
}
