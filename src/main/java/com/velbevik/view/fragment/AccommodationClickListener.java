/*
 * Click handler that moves the accommodation cursor of a FocusAccommodationFragment through a
 * fixed list and then reports the newly selected entry. Each click reads the fragment's
 * currentIndex and direction, gets the updated pair from updateAccommodationNav, stores it back on
 * the fragment and then calls notifyAccommodationSelected.
 */
package com.velbevik.view.fragment;

import android.view.View;

import java.util.ArrayList;

final class AccommodationClickListener implements View.OnClickListener
{

   private final FocusAccommodationFragment owner;
   /**
    * The list given at construction is the one navigated on every click; the constructor keeps the
    * reference it was given.
    */
   private final ArrayList items;

   @Override
   public final void onClick(View v)
   {
      // updateAccommodationNav returns {index, direction}. Both are written back before
      // notifyAccommodationSelected reads currentIndex, so the new index is what is used.
      FocusAccommodationFragment current = this.owner;
      ArrayList items = this.items;
      int[] newCursorState = FocusAccommodationFragment.updateAccommodationNav(
         current.currentIndex, current.direction, items, current
            .accommodationButton);
      current.currentIndex = newCursorState[0];
      current.direction = newCursorState[1];
      FocusAccommodationFragment.notifyAccommodationSelected(current,
         current.currentIndex, items);
   }

   public AccommodationClickListener(FocusAccommodationFragment current,
         ArrayList arrayList)
   {
      this.owner = current;
      this.items = arrayList;
   }
}
