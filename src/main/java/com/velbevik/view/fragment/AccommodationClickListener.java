package com.velbevik.view.fragment;

import android.view.View;

import java.util.ArrayList;

final class AccommodationClickListener implements View.OnClickListener
{

   private final FocusAccommodationFragment$1 owner;
   private final ArrayList items;

   @Override
   public final void onClick(View v)
   {
      // updateAccommodationNav returns {index, direction}. Both are written back before
      // access$5400 reads currentIndex, so the new index is what is used.
      FocusAccommodationFragment$1 current = this.owner;
      ArrayList items = this.items;
      int[] newCursorState = FocusAccommodationFragment.updateAccommodationNav(
         current.this$0.currentIndex, current.this$0.direction, items, current
            .this$0.accommodationButton);
      current.this$0.currentIndex = newCursorState[0];
      current.this$0.direction = newCursorState[1];
      FocusAccommodationFragment.access$5400(current.this$0,
         current.this$0.currentIndex, items);
   }

   public AccommodationClickListener(FocusAccommodationFragment$1 current,
         ArrayList arrayList)
   {
      this.owner = current;
      this.items = arrayList;
   }
}
