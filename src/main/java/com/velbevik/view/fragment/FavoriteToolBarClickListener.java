package com.velbevik.view.fragment;

import android.view.View;

/**
 * Forwards every click to ToolBarFragment.onFavoriteClick, ignoring which view was clicked.
 */
final class FavoriteToolBarClickListener implements View.OnClickListener
{
   private final ToolBarFragment owner;

   @Override
   public final void onClick(View view)
   {
      ToolBarFragment.onFavoriteClick(owner);
   }

   public FavoriteToolBarClickListener(ToolBarFragment toolbarfragment)
   {
      this.owner = toolbarfragment;
   }
}
