/*
 * Reacts to a change of the home-currency label text. Once the text has changed, it drops the
 * currency-related caches held in AppSettings. It then stores the name of the currency at the
 * picker's selected index under "currencyKey", through the fragment's activityDelegate. The list
 * and the picker are the pair built together in onLoadFinished, so an index from the picker
 * addresses the same list.
 */
package com.velbevik.view.fragment.setting;

import android.text.Editable;
import android.text.TextWatcher;

import com.velbevik.guide.Currency;
import com.velbevik.tools.AppSettings;
import com.velbevik.view.component.picker.ItemPicker;

import java.util.ArrayList;

final class CurrencyWatcher implements TextWatcher {
   final GeneralSettingsFragment fragment;
   final ArrayList currencies;
   final ItemPicker currencyPicker;

   CurrencyWatcher(GeneralSettingsFragment fragment, ArrayList currencies, ItemPicker currencyPicker) {
      this.fragment = fragment;
      this.currencies = currencies;
      this.currencyPicker = currencyPicker;
   }

   public final void afterTextChanged(Editable editable) {
      AppSettings settings = AppSettings.getInstance(fragment.getContext());
      settings.cachedCurrentCurrency = null;
      settings.formatCache = null;
      settings.rateCache = null;
      // The caches are cleared before the new name is stored, so no cached value from the previous
      // currency stays in AppSettings after the switch.
      fragment.activityDelegate.putString("currencyKey", ((Currency)this.currencies.get(this.currencyPicker.getSelectedIndex())).name);
   }

   public final void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
   }

   public final void onTextChanged(CharSequence sequence, int start, int before, int count) {
   }
}
