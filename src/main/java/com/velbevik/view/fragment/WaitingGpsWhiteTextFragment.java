/*
 * GPS waiting screen variant that only swaps in the medium white text layout.
 */
package com.velbevik.view.fragment;

import com.runawaytrips.guides.alicante.R;

public class WaitingGpsWhiteTextFragment extends WaitingGPSFragment
{
   @Override
   protected final int getLayoutId()
   {
      return R.layout.gps_waiting_navigation_text_medium_white;
   }
}
