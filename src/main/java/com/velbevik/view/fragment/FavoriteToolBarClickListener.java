package com.velbevik.view.fragment;

import android.view.View;

/**
 * Forwards every click to ToolBarFragment.access$5000, ignoring which view was clicked.
 */
final class FavoriteToolBarClickListener implements View.OnClickListener
{
   private final ToolBarFragment owner;

   @Override
   public final void onClick(View view)
   {
      ToolBarFragment.access$5000(owner);
   }

   public FavoriteToolBarClickListener(ToolBarFragment toolbarfragment)
   {
      this.owner = toolbarfragment;
   }
}
