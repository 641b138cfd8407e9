/*
 * Shows the general settings screen: language, home currency, distance unit and the
 * location-related labels. onViewCreated wires the distance toggle, keeps the label views in
 * fields and starts loader 0. The loader reads guide languages, all currencies and the current
 * currency from the database off the main thread and packs them into a SettingsState.
 * onLoadFinished then builds the language and currency pickers with their text watchers and sets
 * the tracking row's visibility. Location permission steps run as a chain of request codes through
 * the dialog, permission and activity-result callbacks, and each chain ends in a refresh of the
 * location permission state.
 */
package com.velbevik.view.fragment.setting;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.velbevik.Navigator;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.dao.services.location.LocationAccess;
import com.velbevik.guide.Currency;
import com.velbevik.guide.GuideQueries;
import com.velbevik.offline.ArgumentKeys;
import com.velbevik.offline.dialog.FragmentDialogHelper;
import com.velbevik.offline.setup.SetupHelper;
import com.velbevik.offline.permissions.LocationPermissions;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.PermissionUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.SwitchButton;
import com.velbevik.view.component.ToggleButtonPair;
import com.velbevik.view.component.picker.ItemPicker;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.runawaytrips.guides.alicante.R;

import java.util.ArrayList;
import java.util.Locale;

public class GeneralSettingsFragment extends BaseMtripFragment
        implements LoaderManager.LoaderCallbacks<GeneralSettingsFragment.SettingsState>
{
    // taps on the home currency title; the ninth one sends a user error report
    int errorCount = 0;

    ToggleButtonPair locationToggle;
    private SwitchButton trackingSwitch;
    /**
     * Kept so that a later onLoadFinished can detach the previous watcher from its label before it
     * attaches a new one.
     */
    private LanguageWatcher languageWatcher;
    private CurrencyWatcher currencyWatcher;

    @Override
    public void onLoadFinished(Loader<SettingsState> loader, SettingsState data)
    {
        // Skips the update when there is no result or isActivityGone reports the activity gone,
        // because the code below reads getView() and the context.
        if (data == null || isActivityGone())
            return;


        {
            ArrayList<Locale> languages = data.languages;
            final Context context = getContext();
            final View view = getView();

            final Locale locale = AppPreferences.getLocale(context);

            String lang = locale.getLanguage();

            // Norwegian variants share one entry: a language of "nb", "nn" or "no" becomes
            // Locale("no"), so the lookup below finds a guide language listed as "no". Any other
            // locale is used unchanged.
            final Locale defaultLocale = "nn".equalsIgnoreCase(lang) || "nb_NO".equalsIgnoreCase(lang) || "no".equalsIgnoreCase(lang) || "nb".equalsIgnoreCase(lang) ? new Locale("no") : locale;


            if (languages.isEmpty())
            {
                // fall back to the device language when the guide lists none
                languages.add(new Locale(defaultLocale.getLanguage()));
            }


            final TextView language = (TextView) view.findViewById(R.id.languageTV);

            // Locale equality compares language, country and variant, so a bare-language Locale is
            // built on both sides. With the fallback entry added above, the result is 0. A
            // language missing from the list gives -1, which is passed to the picker unchanged.
            int langPosition = languages.indexOf(new Locale(defaultLocale.getLanguage()));

            final View previousLanguage = view.findViewById(R.id.previousLanguageBtn);
            final View nextLanguage = view.findViewById(R.id.nextLanguageBtn);


            final ItemPicker<Locale> languagePicker = new LanguagePicker(this, languages, previousLanguage, nextLanguage, langPosition, language);

            // onLoadFinished can run again for the same label, so the previous watcher is removed
            // first. Otherwise both watchers would react to one change and apply the language
            // twice.
            if (languageWatcher != null)
                language.removeTextChangedListener(languageWatcher);
            languageWatcher = new LanguageWatcher(this, languages, languagePicker, context);
            language.addTextChangedListener(languageWatcher);

            // Fills the static labels and the kilometer and mile texts from string resources in
            // the current locale. LanguageWatcher calls the same method again after a language
            // switch.
            updateTexts(locationToggle);
        }


        {
            ArrayList<Currency> currencies = data.currencies;

            // Position of the current currency as found in loadInBackground, or 0 when there was
            // none.
            int currencyIndex = data.selectedCurrencyIndex;

            final View rootView = getView();

            final TextView homeCurrencyTitle = (TextView) rootView.findViewById(R.id.homeCurrencyTitleTV);

            homeCurrencyTitle.setOnClickListener(new HomeCurrencyTitleClickListener(this));

            final TextView homeCurrency = (TextView) rootView.findViewById(R.id.homeCurrencyTV);

            final View previousHomeCurrency = rootView.findViewById(R.id.previousHomeCurrencyBtn);
            final View nextHomeCurrency = rootView.findViewById(R.id.nextHomeCurrencyBtn);

            final ItemPicker<Currency> currencyPicker = new CurrencyPicker(this, currencies, previousHomeCurrency, nextHomeCurrency, currencyIndex, homeCurrency);

            // Same remove-before-add step as for the language label, so one currency change is
            // stored once.
            if (currencyWatcher != null)
                homeCurrency.removeTextChangedListener(currencyWatcher);
            currencyWatcher = new CurrencyWatcher(this, currencies, currencyPicker);
            homeCurrency.addTextChangedListener(currencyWatcher);
        }


        {
            final View parentView = getView();

            /*
            config item adjust visibility
             */

            parentView.findViewById(R.id.trackingLL).setVisibility(!data.trackingEnabled ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState)
    {
        // The fragment framework adds the returned view to the container itself, so the layout is
        // inflated with attachToRoot set to false.
        final View rootView = inflater.inflate(R.layout.settings_general_layout, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View rootView, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(rootView, savedInstanceState);

        final Context context = getContext();

        // The first toggle stands for kilometers and the second for miles, as the texts set in
        // updateTexts show. The starting selection comes from the stored metric flag.
        locationToggle = new ToggleButtonPair((ToggleButton) rootView.findViewById(R.id.firstTB), (ToggleButton) rootView.findViewById(R.id.secondTB));
        locationToggle.setSelected(AppPreferences.isDistanceUnitMetric(context));
        locationToggle.setFirstTouchListener(new TrackingToggleCallback(this));
        locationToggle.setSecondTouchListener(new BackLocationToggleCallback(this));


        // These label references are filled before the loader starts, because onLoadFinished calls
        // updateTexts, which writes to all of them.
        homeCurrencyTitleTV = (TextView) rootView.findViewById(R.id.homeCurrencyTitleTV);
        languageTitleTV = (TextView) rootView.findViewById(R.id.languageTitleTV);
        distanceUnitTV = (TextView) rootView.findViewById(R.id.distanceUnitTV);

        enableLocTrackBtn = (TextView) rootView.findViewById(R.id.enableLocTrackBtn); //PERM for LocationFeature
        enableBackLocationTV = (TextView) rootView.findViewById(R.id.enableBackLocationTV); //PERM for LocationFeature
        descriptionEnableLocTrackBtn = (TextView) rootView.findViewById(R.id.descriptionEnableLocTrackBtn); //PERM for LocationFeature
        descriptionEnableBackLocationTV = (TextView) rootView.findViewById(R.id.descriptionEnableBackLocationTV); //PERM for LocationFeature

        AppSettings.get();

        // Loader id 0 is the same id that onDestroy destroys. initLoader reuses an existing loader
        // with that id and delivers its last result if it has one.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        AppSettings.get();
    }

    /**
     * Reached only from the permission, dialog and activity-result callbacks below; it re-reads
     * the location permission state through LocationPermissions.
     */
    private void refreshTracking()
    {
        LocationPermissions.refresh();
    }

    @Override
    public Loader<SettingsState> onCreateLoader(int id, Bundle args)
    {
        // loadInBackground runs on a background thread, and onLoadFinished then receives its
        // result on the main thread.
        return new AsyncTaskLoader<SettingsState>(getActivity())
        {
            @Override
            public final void onStartLoading()
            {
                super.onStartLoading();
                // This loader caches no result, so each start forces a fresh load instead of
                // waiting for a content change.
                forceLoad();
            }

            @Override
            public final SettingsState loadInBackground()
            {
                SettingsState result = new SettingsState();
                // Only database reads happen here; no view is touched, because this code runs off
                // the main thread.
                final DatabaseHelper dbh = DatabaseHelper.getInstance(GeneralSettingsFragment.this.getContext());
                /*
                languages query
                 */
                {
                    final ArrayList<Locale> locales = new ArrayList<>();
                    // Each language code becomes a language-only Locale, which matches how
                    // onLoadFinished builds its lookup key.
                    for (String lang : GuideQueries.getAppLanguageCodes(dbh))
                        locales.add(new Locale(lang));
                    result.languages = locales;
                }

                AppSettings.get();
                // Fixed to false, so onLoadFinished always hides the tracking row.
                result.trackingEnabled = false;

                /*
                 * currencies query
                 * */
                result.currencies = Currency.getAllCurrencies(dbh);

                /*
                home currency query
                */
                Currency currency = Currency.getCurrentCurrency(dbh);

                // Matching is by name, ignoring case. The loop has no break, so the last match
                // wins; for example, a current "eur" in [USD, EUR] gives 1. With no current
                // currency or no match, the index stays 0, the first entry.
                int currIndex = 0;
                if (currency != null)
                {
                    for (Currency c : result.currencies)
                    {
                        if (c.name.equalsIgnoreCase(currency.name))
                            currIndex = result.currencies.indexOf(c);
                    }
                }

                result.selectedCurrencyIndex = currIndex;

                return result;
            }
        };
    }

    @Override
    public void onLoaderReset(Loader<SettingsState> loader)
    {

    }


    /**
     * Plain holder, filled in loadInBackground and read in onLoadFinished; selectedCurrencyIndex
     * defaults to 0.
     */
    public static final class SettingsState
    {
        public boolean trackingEnabled;
        public ArrayList<Locale> languages;
        public ArrayList<Currency> currencies;
        public int selectedCurrencyIndex = 0;
    }

    /**
     * Implemented by a parent fragment or by the activity to hear of a language change.
     * LanguageWatcher notifies the parent fragment first, and notifies the activity only when the
     * parent does not implement this interface.
     */
    public interface SettingsChangeListener
    {
        void onSettingsChanged();
    }

    /**
     * Re-reads every label from resources, so after a language switch the screen shows the new
     * locale. Both location descriptions fill their format argument with the permission option
     * label, and the first one also takes the app name. Needs the view fields set in
     * onViewCreated.
     */
    void updateTexts(ToggleButtonPair togglePair)
    {
        enableBackLocationTV.setText(R.string.Enable_location_based_features__ex___location_based_notifications__near_a_point_of_interest__around_me_);
        descriptionEnableLocTrackBtn.setText(getString(R.string.Location_permission_is_required___Please_go_to_the_location_permissions_for_STRING_and_select__STRING_,
                getString(R.string.app_icone_name), LocationPermissions.getPermissionOptionLabel(getContext())));
        descriptionEnableBackLocationTV.setText(getString(R.string.Feature_is_automatically_activated_when_the_location_permission_is_set_to__STRING_,
                LocationPermissions.getPermissionOptionLabel(getContext())));
        enableLocTrackBtn.setText(R.string.Enable_location_tracking);
        homeCurrencyTitleTV.setText(R.string.Home_Currency);
        languageTitleTV.setText(R.string.Language);
        distanceUnitTV.setText(R.string.Distance);
        togglePair.setFirstText(GeneralSettingsFragment.this.getString(R.string.Kilometers));
        togglePair.setSecondText(GeneralSettingsFragment.this.getString(R.string.Miles));
    }

    /**
     * Request code 9 refreshes the location permission state, and 771 returns after the base
     * handling. 4463344 refreshes only while trackingSwitch is set.
     */
    @Override
    public final void onDialogAlternative(int argType, String permission, Object argument)
    {
        super.onDialogAlternative(argType, permission, argument);

        switch (argType)
        {
        case 9:
            refreshTracking();
            break;
        case 771:
            return;
        case 4463344:
            if (trackingSwitch != null)
                refreshTracking();
            break;
        }
    }

    /**
     * Starts the location chain for request code 9. Without fine location, either a rationale
     * dialog or a direct permission request goes out under 771; with it, enabling location is
     * requested under 793. The results come back through onRequestGranted or onRequestDenied.
     */
    @Override
    public final void onDialogAction(int requestCode, String data, Object type)
    {
        super.onDialogAction(requestCode, data, type);

        switch (requestCode)
        {
        case 9:
            if (!PermissionUtils.hasPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION))
            {
                if (ArgumentKeys.shouldShowRationale(Manifest.permission.ACCESS_FINE_LOCATION, this))
                {
                    FragmentDialogHelper.showPermissionDialog(771, false,
                            LocationAccess.getRationale(this), ArgumentKeys.dialogTarget(this));
                }
                else
                {
                    SetupHelper.requestLocationPermission(771, this);
                }
            }
            else
            {
                LocationAccess.requestLocationEnabled(793, true, this);
            }
            break;
        case 4463344:
            if (trackingSwitch != null)
            {
                // Opens the location settings under 796, a code that onActivityResult picks up on
                // return.
                LocationPermissions.openSettings(796, this);
            }
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
        // Back from the settings opened under 796: the permission may have changed there, so its
        // state is read again.
        case 796:
            if (trackingSwitch != null)
                refreshTracking();
            break;
        }
    }


    private TextView homeCurrencyTitleTV;
    private TextView languageTitleTV;
    private TextView distanceUnitTV;


    private TextView enableLocTrackBtn; //PERM for LocationFeature
    private TextView enableBackLocationTV; //PERM for LocationFeature
    private TextView descriptionEnableLocTrackBtn; //PERM for LocationFeature
    private TextView descriptionEnableBackLocationTV; //PERM for LocationFeature


    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Destroys loader 0 so that no result is delivered to this fragment afterwards, then drops
        // the view references.
        getLoaderManager().destroyLoader(0);
        locationToggle = null;
        trackingSwitch = null;

        homeCurrencyTitleTV = null;
        languageTitleTV = null;
        distanceUnitTV = null;

        enableLocTrackBtn = null; //PERM for LocationFeature
        enableBackLocationTV = null; //PERM for LocationFeature
        descriptionEnableLocTrackBtn = null; //PERM for LocationFeature


    }


    /**
     * Continues the chain from onDialogAction. A granted 771 moves on to requesting location
     * enabling under 793, and a granted 793 refreshes the permission state.
     */
    @Override
    public final void onRequestGranted(int i)
    {
        super.onRequestGranted(i);

        switch (i)
        {
        case 771:
        {
            LocationAccess.requestLocationEnabled(793, true, this);
        }
        break;
        case 793:
        {
            refreshTracking();
        }
        break;
        }
    }

    @Override
    public final void onRequestDenied(int ti)
    {
        super.onRequestDenied(ti);

        switch (ti)
        {
        // A refused 793 also refreshes, so the state shown matches the user's choice. A denied 771
        // ends the chain here.
        case 793:
            refreshTracking();
            break;
        }
    }

    /**
     * Sets the in-memory metric flag and stores it under "distance_unit_key"; always returns true,
     * as selectMiles does.
     */
    static boolean selectKilometers(GeneralSettingsFragment fragment)
    {
        AppSettings.getInstance(fragment.getContext()).metricUnits = true;
        fragment.activityDelegate.putBoolean("distance_unit_key", true);
        return true;
    }

    static boolean selectMiles(GeneralSettingsFragment fragment)
    {
        AppSettings.getInstance(fragment.getContext()).metricUnits = false;
        fragment.activityDelegate.putBoolean("distance_unit_key", false);
        return true;
    }

    /**
     * Counts taps up to 8 and acts on the next one: starting from 0, taps one to eight raise the
     * count to 8, and the ninth resets it and goes on. A report is sent only while the stored
     * "userErrorRequest" value is 0 to 3, which allows four reports. Past that, the count is set
     * to -500, so the limit is checked again only on the 509th tap after that.
     */
    static void onHomeCurrencyTitleClicked(GeneralSettingsFragment fragment)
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

}
