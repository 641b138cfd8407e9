package com.velbevik.view.fragment;

import android.view.View;

/**
 * Forwards every click to ToolBarFragment.onAugmentedRealityClick; the clicked view is ignored.
 */
final class AugmentedRealityToolBarClickListener implements View.OnClickListener
{
   private final ToolBarFragment owner;

   @Override
   public final void onClick(View view)
   {
      ToolBarFragment.onAugmentedRealityClick(owner);
   }

   public AugmentedRealityToolBarClickListener(ToolBarFragment toolbarfragment)
   {
      this.owner = toolbarfragment;
   }
}
