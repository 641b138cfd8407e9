package com.velbevik.view.fragment;

import android.view.View;

/**
 * Forwards every click to ToolBarFragment.onSearchClick; the clicked view is ignored.
 */
final class SearchToolBarClickListener
      implements View.OnClickListener
{

   private final ToolBarFragment owner;

   public final void onClick(View view)
   {
      ToolBarFragment.onSearchClick(owner);
   }

   public SearchToolBarClickListener(ToolBarFragment toolbarfragment)
   {
      this.owner = toolbarfragment;
   }
}
