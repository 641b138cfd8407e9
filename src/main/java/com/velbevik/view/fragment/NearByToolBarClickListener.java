package com.velbevik.view.fragment;

import android.view.View;

/**
 * Forwards every click to ToolBarFragment.access$5100; the clicked view is ignored.
 */
final class NearByToolBarClickListener
      implements View.OnClickListener
{

   private final ToolBarFragment owner;

   public final void onClick(View view)
   {
      ToolBarFragment.access$5100(owner);
   }

   public NearByToolBarClickListener(ToolBarFragment toolbarfragment)
   {
      this.owner = toolbarfragment;
   }
}
