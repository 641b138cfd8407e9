/*
 * Applies a language chosen in the general settings picker once the label text has changed. It
 * reads the Locale at the picker's selected index and applies it to the activity. It stores the
 * language by one of two routes, depending on the activity type. It then refreshes the fragment's
 * labels and the activity views and tells the nearest SettingsChangeListener. The locale list and
 * the picker are the pair built in onLoadFinished, so their indices line up.
 */
package com.velbevik.view.fragment.setting;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;

import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.LanguageQueries;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CursorUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.GuideIAMtripActivity;
import com.velbevik.view.component.picker.ItemPicker;
import com.velbevik.view.travel.GuideVoyageActivity;

import java.util.ArrayList;
import java.util.Locale;

final class LanguageWatcher implements TextWatcher {
   final GeneralSettingsFragment fragment;
   final ArrayList locales;
   final ItemPicker languagePicker;
   private final Context context;

   LanguageWatcher(GeneralSettingsFragment fragment, ArrayList locales, ItemPicker languagePicker, Context context) {
      this.fragment = fragment;
      this.locales = locales;
      this.languagePicker = languagePicker;
      this.context = context;
   }

   public final void afterTextChanged(Editable editable) {
      // The picker index addresses the same list the picker was built from; a null entry skips the
      // whole update.
      Locale locale = (Locale) this.locales.get(this.languagePicker.getSelectedIndex());
      if(locale != null) {
         // The flag stored under "KEY_HAS_NOTIF_SENDED" is reset to false on every language
         // change.
         fragment.activityDelegate.putBoolean("KEY_HAS_NOTIF_SENDED", false);
         locale.getLanguage();
         ((BaseMtripActivity)fragment.getActivity()).applyLanguage(CursorUtils.toLanguageCode(locale.getLanguage()), false, false);
         // applyLanguage runs before this check, so the language is applied even when the rest is
         // skipped because the activity is gone.
         if(fragment.isActivityGone()) {
            return;
         }

         // In the two guide activities, the language is stored as the user language and currency
         // caches are cleared, instead of calling updateLanguage.
         if(!(fragment.getActivity() instanceof GuideIAMtripActivity)
                 && !(fragment.getActivity() instanceof GuideVoyageActivity)) {
            fragment.activityDelegate.updateLanguage(locale.getLanguage(), this.context);
         } else {
            // setLocale can return null; in that case the database language and the caches are
            // left as they are.
            Locale userLocale = fragment.activityDelegate.setLocale(locale.getLanguage());
            if(userLocale != null) {
               LanguageQueries.setUserLanguage(userLocale.getLanguage(), DatabaseHelper.getInstance(fragment.getContext()));
               AppSettings settings = AppSettings.getInstance(this.context);
               settings.cachedCurrentCurrency = null;
               settings.formatCache = null;
               settings.rateCache = null;
            }
         }

         // Runs after the language has been applied and stored, so the labels are read again under
         // it.
         fragment.updateTexts(fragment.locationToggle);
         ((BaseMtripActivity)fragment.getActivity()).onRefreshView();
         // Only one listener is told. The parent fragment wins, and the activity is checked only
         // when the parent does not implement the interface.
         if(fragment.getParentFragment() instanceof GeneralSettingsFragment.SettingsChangeListener) {
            ((GeneralSettingsFragment.SettingsChangeListener)fragment.getParentFragment()).onSettingsChanged();
            return;
         }
         if(fragment.getActivity() instanceof GeneralSettingsFragment.SettingsChangeListener) {
            ((GeneralSettingsFragment.SettingsChangeListener)fragment.getActivity()).onSettingsChanged();
         }
      }

   }

   public final void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
   }

   public final void onTextChanged(CharSequence sequence, int start, int before, int count) {
   }
}
