package com.velbevik.view.fragment;

import android.view.View;

/**
 * Forwards every click to ToolBarFragment.onNearByClick; the clicked view is ignored.
 */
final class NearByToolBarClickListener
      implements View.OnClickListener
{

   private final ToolBarFragment owner;

   public final void onClick(View view)
   {
      ToolBarFragment.onNearByClick(owner);
   }

   public NearByToolBarClickListener(ToolBarFragment toolbarfragment)
   {
      this.owner = toolbarfragment;
   }
}
