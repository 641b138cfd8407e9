package com.velbevik.view.fragment;

import android.view.View;

/**
 * Forwards every click to ToolBarFragment.onUpgradeClick; the clicked view is ignored.
 */
final class UpgradeToolBarClickListener implements View.OnClickListener
{

   private final ToolBarFragment owner;

   public UpgradeToolBarClickListener(ToolBarFragment toolbarfragment)
   {
      this.owner = toolbarfragment;
   }

   public final void onClick(View view)
   {
      ToolBarFragment.onUpgradeClick(owner);
   }
}
