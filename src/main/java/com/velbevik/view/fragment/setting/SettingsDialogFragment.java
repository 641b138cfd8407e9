/*
 * Full-screen settings dialog for choosing the home currency, the guide language and the distance
 * unit, without a loader. onViewCreated reads currencies and the selected language codes straight
 * from the database, builds both pickers with text watchers and wires the distance toggle. A
 * currency change clears the AppSettings caches and stores the name through the session helper. A
 * language change applies and stores the new language, relabels the dialog and marks it as
 * changed. When the dialog is dismissed after a change, the app session is re-initialised, the
 * rating helper runs and MorePanelListActivity opens.
 */
package com.velbevik.view.fragment.setting;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.velbevik.Navigator;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.dao.services.RatingHelper;
import com.velbevik.guide.Currency;
import com.velbevik.guide.GuideQueries;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.ToggleButtonPair;
import com.velbevik.view.component.picker.ItemPicker;
import com.velbevik.view.fragment.base.BaseDialogFragment;
import com.velbevik.view.more.MorePanelListActivity;
import com.runawaytrips.guides.alicante.R;

import java.util.ArrayList;
import java.util.Locale;

public class SettingsDialogFragment extends BaseDialogFragment
{
    /**
     * Display names shown by the language picker, kept in the same order as the locales list built
     * with them, so a picker index also addresses the matching Locale.
     */
    private ArrayList<String> languageNames;

    /**
     * Set by the language watcher and read in onDismiss to decide whether the session is rebuilt.
     */
    private boolean changed = false;

    // taps on the home currency title; the ninth one sends a user error report
    int errorCount = 0;

    /**
     * Uses the class name as the tag, both to dismiss an earlier dialog and to show the new one;
     * the arguments bundle is empty.
     */
    public static void show(FragmentManager fragmentManager)
    {
        dismissExisting(fragmentManager, SettingsDialogFragment.class.toString());

        SettingsDialogFragment f = new SettingsDialogFragment();
        f.setStyle(BaseDialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle bundle = new Bundle();
        f.setArguments(bundle);
        f.show(fragmentManager, SettingsDialogFragment.class.toString());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.more_settings_activity, container);

        return rootView;
    }

    @Override
    public void onViewCreated(View rootView, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(rootView, savedInstanceState);

        rootView.findViewById(R.id.backBtn).setOnClickListener(new BackClickListener(this));


        // Loaded before the picker and watcher below, which read this field.
        currencies = Currency.getAllCurrencies(DatabaseHelper.getInstance(getContext()));


        final ArrayList<Locale> locales = new ArrayList<>();

        ArrayList<String> languageList = GuideQueries.getSelectedLanguageCodes(DatabaseHelper.getInstance(getContext()));
        languageNames = new ArrayList<>();
        for (String lang : languageList)
        {
            final Locale l = new Locale(lang);
            // Catalan ("ca") is listed as Valencià, with its capitalisation taken from the first
            // letter of the normalized display name. So "Catalan" on an English device gives
            // "Valencià", and "català" gives "valencià".
            if ("ca".equalsIgnoreCase(lang))
            {
                char c = StringUtils.normalize(l.getDisplayLanguage()).toCharArray()[0];
                boolean isAlphabetic = Character.isLetter(c);
                boolean isUpperCase = Character.isUpperCase(c);
                if (isAlphabetic && isUpperCase)
                    languageNames.add("Valencià");
                else
                    languageNames.add("valencià");
            }
            else
            {
                languageNames.add(l.getDisplayLanguage());
            }
            // Added in the same step as its name, which keeps the two lists in step.
            locales.add(l);
        }

        // The first toggle means kilometers and the second miles, as the texts set on a language
        // change show. The starting selection comes from the stored metric flag.
        final ToggleButtonPair togglePair = new ToggleButtonPair((ToggleButton) rootView.findViewById(R.id.firstTB), (ToggleButton) rootView.findViewById(R.id.secondTB));
        togglePair.setSelected(AppPreferences.isDistanceUnitMetric(getContext()));
        togglePair.setFirstTouchListener(new SettingsLocaleCallback(this));
        togglePair.setSecondTouchListener(new SettingsUnitCallback(this));


        Currency currency = Currency.getCurrentCurrency(DatabaseHelper.getInstance(getContext()));

        // Same lookup as the general settings loader: names match ignoring case, the last match
        // wins, and the index is 0 when there is no current currency or no match.
        int currIndex = 0;
        if (currency != null)
        {
            for (Currency c : currencies)
            {
                if (c.name.equalsIgnoreCase(currency.name))
                    currIndex = currencies.indexOf(c);
            }
        }


        final TextView homeCurrencyTitle = (TextView) rootView.findViewById(R.id.homeCurrencyTitleTV);
        final TextView languageTitle = (TextView) rootView.findViewById(R.id.languageTitleTV);


        homeCurrencyTitle.setOnClickListener(new HomeCurrencyClickListener(this));

        final TextView homeCurrency = (TextView) rootView.findViewById(R.id.homeCurrencyTV);
        final TextView language = (TextView) rootView.findViewById(R.id.languageTV);

        final View previousHomeCurrency = rootView.findViewById(R.id.previousHomeCurrencyBtn);
        final View nextHomeCurrency = rootView.findViewById(R.id.nextHomeCurrencyBtn);

        // Anonymous picker with the same two grey colors that CurrencyPicker uses.
        final ItemPicker<Currency> currencyPicker = new ItemPicker<Currency>(currencies, previousHomeCurrency, nextHomeCurrency, currIndex, homeCurrency)
        {
            @Override
            public int getEnabledColor(Context context)
            {
                return ContextCompat.getColor(context, R.color.darkGreyColor);
            }

            @Override
            public int getDisabledColor(Context context)
            {
                return ContextCompat.getColor(context, R.color.lightGreyColor);
            }
        };

        homeCurrency.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Clears the currency caches before the selected currency name is stored under
                // "currencyKey" through the activity's session helper.
                AppSettings settings = AppSettings.getInstance(getContext());
                settings.cachedCurrentCurrency = null;
                settings.rateCache = null;
                settings.formatCache = null;
                ((BaseMtripActivity) getActivity()).getSessionHelper().putString("currencyKey", currencies.get(currencyPicker.getSelectedIndex()).name);
            }
        });

        final Locale locale = AppPreferences.getLocale(getContext());

        String lang = locale.getLanguage();

        // Norwegian variants use the display name of Locale("no"), so they can match a guide entry
        // listed as "no".
        boolean isNorway = "nn".equalsIgnoreCase(lang) || "nb_NO".equalsIgnoreCase(lang) || "no".equalsIgnoreCase(lang) || "nb".equalsIgnoreCase(lang);

        String currentLanguageDispName = (isNorway ? new Locale("no") : locale).getDisplayLanguage();


        if (languageNames.isEmpty())
        {
            // fall back to the device language when the guide lists none
            languageNames.add(locale.getDisplayLanguage());
        }

        final TextView titleDescriptionTV = (TextView) rootView.findViewById(R.id.titleDescriptionTV);
        // Looked up by the title's id, so this is the same view as homeCurrencyTitle.
        final TextView homeCurrencyTV = (TextView) rootView.findViewById(R.id.homeCurrencyTitleTV);
        final TextView distanceUnitTV = (TextView) rootView.findViewById(R.id.distanceUnitTV);

        final TextWatcher languageWatcher;

        // Matched by display-name string rather than by Locale. Both sides come from
        // getDisplayLanguage in the default locale. A name not in the list gives -1, which is
        // passed to the picker unchanged.
        int langPosition = languageNames.indexOf(currentLanguageDispName);
        final View previousLanguage = rootView.findViewById(R.id.previousLanguageBtn);
        final View nextLanguage = rootView.findViewById(R.id.nextLanguageBtn);
        final ItemPicker<String> languagePicker = new ItemPicker<String>(languageNames, previousLanguage, nextLanguage, langPosition, language)
        {
            @Override
            public int getEnabledColor(Context context)
            {
                return ContextCompat.getColor(context, R.color.darkGreyColor);
            }

            @Override
            public int getDisabledColor(Context context)
            {
                return ContextCompat.getColor(context, R.color.lightGreyColor);
            }
        };

        language.addTextChangedListener(languageWatcher = new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // languagePicker indexes languageNames, and the same index is read from locales
                // because one loop filled both lists.
                Locale l = locales.get(languagePicker.getSelectedIndex());
                if (l == null)
                    return;
                // Marks the dialog so that onDismiss rebuilds the session.
                changed = true;
                l.getLanguage();

                ((BaseMtripActivity) getActivity()).applyLanguage(CursorUtils.toLanguageCode(l.getLanguage()), false, false);
                final Context context = getContext();
                ((BaseMtripActivity) getActivity()).getSessionHelper().updateLanguage(l.getLanguage(), context);
                // The labels are set again from resources after the language is applied and
                // stored, so they read the new language; the toggle texts follow in the same way.
                titleDescriptionTV.setText(R.string.Settings);
                homeCurrencyTV.setText(R.string.Home_Currency);
                languageTitle.setText(R.string.Language);
                distanceUnitTV.setText(R.string.Distance);

                togglePair.setFirstText(SettingsDialogFragment.this.getString(R.string.Kilometers));
                togglePair.setSecondText(SettingsDialogFragment.this.getString(R.string.Miles));
            }
        });

        Analytics.trackScreen("App setting");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Empties both lists and drops them once the fragment is destroyed.
        currencies.clear();
        languageNames.clear();
        currencies = null;
        languageNames = null;

    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // Nothing happens unless the language watcher set changed while this dialog was open.
        super.onDismiss(dialog);
        boolean update;
        if( (update = changed))
        {

            Context context = getContext();
            // Session state is read before AppSession.init, so the rating scheduler receives the
            // state from before the update.
            update = AppSession.isActive(context);

            AppSession.init(context);
            RatingHelper.open(context, update, false, AppSession.guideId);
            Navigator.openActivity(MorePanelListActivity.class, true, (BaseMtripActivity) getActivity());
        }
    }

    /**
     * Same as in GeneralSettingsFragment, but stores through the activity's session helper; always
     * returns true, as selectMiles does.
     */
    static boolean selectKilometers(SettingsDialogFragment fragment)
    {
        AppSettings.getInstance(fragment.getContext()).metricUnits = true;
        ((BaseMtripActivity) fragment.getActivity()).getSessionHelper().putBoolean("distance_unit_key", true);
        return true;
    }

    static boolean selectMiles(SettingsDialogFragment fragment)
    {
        AppSettings.getInstance(fragment.getContext()).metricUnits = false;
        ((BaseMtripActivity) fragment.getActivity()).getSessionHelper().putBoolean("distance_unit_key", false);
        return true;
    }

    /**
     * Same tap counter as in GeneralSettingsFragment. The ninth tap from 0 checks the stored
     * "userErrorRequest" count. While that count is 0 to 3, it sends a report and increments the
     * count; otherwise it sets the counter to -500, so the next check comes only on the 509th tap.
     */
    static void onHomeCurrencyTitleClicked(SettingsDialogFragment fragment)
    {
        int count = fragment.errorCount;
        if (count < 8)
        {
            count++;
            fragment.errorCount = count;
            return;
        }
        fragment.errorCount = 0;
        int requests = AppPreferences.getInstance(fragment.getContext()).getInt("userErrorRequest", 0);
        if (requests > 3)
        {
            fragment.errorCount = -500;
            return;
        }
        Analytics.logEvent("User requesting report ");
        AppPreferences prefs = AppPreferences.getInstance(fragment.getContext());
        requests++;
        prefs.putInt("userErrorRequest", requests);
        Navigator.reportError("User request report", (BaseMtripActivity) fragment.getActivity());
    }


    /**
     * Filled in onViewCreated and read by the currency picker and its watcher; cleared and set to
     * null in onDestroy.
     */
    private ArrayList<Currency> currencies;

}
