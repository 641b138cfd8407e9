/*
 * Supplies the home-currency picker for the general settings screen. It passes the currency list,
 * the previous and next buttons, the start position and the label straight to ItemPicker. It adds
 * only two colors, dark grey from getEnabledColor and light grey from getDisabledColor, both
 * resolved from color resources through ContextCompat with the given context.
 */
package com.velbevik.view.fragment.setting;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velbevik.guide.Currency;
import com.velbevik.view.component.picker.ItemPicker;
import com.runawaytrips.guides.alicante.R;

import java.util.ArrayList;

final class CurrencyPicker extends ItemPicker<Currency> {
   final GeneralSettingsFragment fragment;

   CurrencyPicker(GeneralSettingsFragment fragment, ArrayList currencies, View previousButton, View nextButton, int position, TextView label) {
      super(currencies, previousButton, nextButton, position, label);
      this.fragment = fragment;
   }

   @Override
   public final int getEnabledColor(Context context) {
      return ContextCompat.getColor(context, R.color.darkGreyColor);
   }

   @Override
   public final int getDisabledColor(Context context) {
      return ContextCompat.getColor(context, R.color.lightGreyColor);
   }
}
