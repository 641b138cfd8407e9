/*
 * Language picker for the general settings screen. It hands ItemPicker the list of language-only
 * Locales with its buttons, position and label. It shows each item by its display language and
 * supplies dark and light grey as its enabled and disabled colors.
 */
package com.velbevik.view.fragment.setting;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velbevik.view.component.picker.ItemPicker;
import com.runawaytrips.guides.alicante.R;

import java.util.ArrayList;
import java.util.Locale;

final class LanguagePicker extends ItemPicker {
   final GeneralSettingsFragment fragment;

   LanguagePicker(GeneralSettingsFragment fragment, ArrayList locales, View previousButton, View nextButton, int position, TextView label) {
      super(locales, previousButton, nextButton, position, label);
      this.fragment = fragment;
   }

   @Override
   public final void showItem(Object item) {
      Locale locale = (Locale) item;
      if(this.textView != null && locale != null) {
         this.textView.setText(locale.getDisplayLanguage());
      }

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
