/*
 * Variant of the GPS waiting screen using the medium green text layout with its own text colors.
 * useCustomColors returns true, and getTextColors supplies a color state list that is loaded in
 * onCreate and cleared in onDestroy, so it is null outside that span.
 */
package com.velbevik.view.fragment;

import android.content.res.ColorStateList;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.runawaytrips.guides.alicante.R;

public class WaitingGpsGreenTextFragment extends WaitingGPSFragment
{
   private ColorStateList textColors;

   @Override
   public final ColorStateList getTextColors()
   {
      return textColors;
   }

   @Override
   public void onCreate(@Nullable Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      // Loaded after super.onCreate, so the context is available.
      textColors = ContextCompat.getColorStateList(getContext(), R.drawable._txt_icon_green_color);
   }

   @Override
   public void onDestroy()
   {
      super.onDestroy();
      textColors = null;
   }

   @Override
   protected final boolean useCustomColors()
   {
      return true;
   }

   @Override
   protected final int getLayoutId()
   {
      return R.layout.gps_waiting_navigation_text_medium_green;
   }
}
