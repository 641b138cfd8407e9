package com.velbevik.view.fragment;

import android.view.View;

/**
 * Forwards every click to ToolBarFragment.access$4900; the clicked view is ignored.
 */
final class AugmentedRealityToolBarClickListener implements View.OnClickListener
{
   private final ToolBarFragment owner;

   @Override
   public final void onClick(View view)
   {
      ToolBarFragment.access$4900(owner);
   }

   public AugmentedRealityToolBarClickListener(ToolBarFragment toolbarfragment)
   {
      this.owner = toolbarfragment;
   }
}
