package com.velbevik.view.fragment;

import android.view.View;

/**
 * Forwards every click to WaitingGPSFragment.restartWaiting, ignoring which view was clicked.
 */
final class WaitingGpsClickListener implements View.OnClickListener
{
   private final WaitingGPSFragment owner;

   public WaitingGpsClickListener(WaitingGPSFragment waitinggpsfragment)
   {
      this.owner = waitinggpsfragment;
   }

   @Override
   public final void onClick(View view)
   {
      WaitingGPSFragment.restartWaiting(owner);
   }
}
