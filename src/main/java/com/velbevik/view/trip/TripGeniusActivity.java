/*
 * Collects Genius planner options and runs the planner on a plain thread started from the launch
 * button. onCreateActivity wires the views first, then starts GeniusDataTask to fill dates,
 * favorites and accommodation, and loader 0 to supply the category cursor shown through
 * CategoryCursorAdapter with one intensity slider per category. calculateItinerary always posts
 * refreshUi when it ends. The shared static GeniusPlanner.cancelled flag is set when the progress
 * dialog is acted on or dismissed, or when planning fails, and it decides whether the screen then
 * closes with RESULT_OK, goes home, or stays open.
 */
package com.velbevik.view.trip;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velbevik.Navigator;
import com.velbevik.guide.CategoryQuery;
import com.velbevik.guide.Poi;
import com.velbevik.guide.Trip;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AnalyticsParams;
import com.velbevik.tools.EventAnalytics;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.ToastUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.SwitchButton;
import com.velbevik.view.component.calendar.TowDateFragment;
import com.velbevik.view.component.list.LinearListView;
import com.velbevik.view.fragment.base.ItemDialogs;
import com.velbevik.view.fragment.base.ConfirmListener;
import com.velbevik.view.fragment.base.ProgressDialogFragment;
import com.velbevik.view.loader.AbstractCursorLoader;
import com.velbevik.view.trip.dialog.TripDialogs;
import com.velbevik.state.AppState;
import com.velbevik.model.AddSource;
import com.velbevik.offline.AccomodationNavigator;
import com.velbevik.planner.genius.GeniusPlanner;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.async.TaskRunner;
import com.velbevik.async.BackgroundTask;
import com.runawaytrips.guides.alicante.R;

import java.util.HashMap;

/**
 * Screen that collects Genius planner options and runs the planner on a worker thread. The options
 * are dates, use of favorites, overall and per-category visit intensity, and accommodation. Most
 * options are stored through AppPreferences as soon as they change.
 */
public class TripGeniusActivity extends BaseMtripActivity
        implements View.OnClickListener, androidx.loader.app.LoaderManager.LoaderCallbacks,
        SwitchButton.OnCheckedChangeListener, ItemDialogs.Listener, ConfirmListener {
    /**
     * Fields without private are read and written by GeniusDataTask from the same package.
     */
    TowDateFragment dateFragment;
    SwitchButton onlyUsedFavSwitch;
    boolean favoriteAvailable;
    private LinearListView listView;
    /**
     * Posted by calculateItinerary to the UI thread after every run, whether it succeeded or
     * failed.
     */
    Runnable refreshUi = this::onCalculationFinished;
    private Runnable calculateTask;
    /**
     * When true, the planner gets favorites mode 2 instead of the stored U_DO_INCLUDE_FAVORITES
     * value, and the category list is hidden.
     */
    boolean onlyFavorites;
    View onlyUseFavHelper;
    private View separatorView;
    private View separatorFavView;
    private View favoriteTypeView;
    TextView accommodationText;
    boolean accommodationEnabled;

    /**
     * @see androidx.loader.app.LoaderManager.LoaderCallbacks#onLoadFinished(androidx.loader.content.Loader, Object)
     */
    @Override
    public final void onLoadFinished(androidx.loader.content.Loader loader, Object data) {
        // A null cursor clears the list; the listView check skips the update once onDestroy has
        // nulled it.
        Cursor cursor = (Cursor) data;
        if (!isFinishing() && listView != null) {
            if (cursor == null) {
                listView.setAdapter(null);
            } else {
                listView.setAdapter(new CategoryCursorAdapter(cursor));
            }
        }
    }

    /**
     * @see View.OnClickListener#onClick(View)
     */
    @Override
    public void onClick(final View arg0) {
        switch (arg0.getId()) {
            case R.id.launchBtn:
                Analytics.logEvent("Genius start");
                // The dialog's key is the message string id, the same id that onDialogAction and
                // onDialogDismissed compare against to raise the cancel flag.
                Navigator.showProgressDialog(R.string.Please_wait_while_the__mTrip_Genius__calculates_your_trip_itinerary,
                        getString(R.string.Cancel),
                        getString(R.string.Please_wait_while_the__mTrip_Genius__calculates_your_trip_itinerary),
                        getSupportFragmentManager());
                // Runs calculateItinerary on a new thread; its outcome reaches the UI only through
                // refreshUi.
                new Thread(calculateTask).start();
                break;
            default:
                break;
        }
    }

    @Override
    public final void closeScreen() {
        // A cancelled result lets the caller tell this close apart from the RESULT_OK set after a
        // completed calculation.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public final void onDialogAction(int typeDlg, String nameDlg, Object datas) {
        super.onDialogAction(typeDlg, nameDlg, datas);

        // Any action on the progress dialog raises the shared cancel flag, which
        // onCalculationFinished checks before closing the screen.
        if (typeDlg == R.string.Please_wait_while_the__mTrip_Genius__calculates_your_trip_itinerary) {
            GeniusPlanner.cancelled = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Loader 0 is the category loader started at the end of onCreateActivity.
        getSupportLoaderManager().destroyLoader(0);
        // With the views nulled, the null checks in onLoadFinished, onLoaderReset and
        // GeniusDataTask.onResult skip their updates once the screen is gone.
        dateFragment = null;
        calculateTask = null;
        listView = null;
        separatorView = null;
        refreshUi = null;
        separatorFavView = null;
        favoriteTypeView = null;
        accommodationText = null;
        onlyUsedFavSwitch = null;
        onlyUseFavHelper = null;
    }

    @Override
    public final void onDialogDismissed(final int keyDialog) {
        super.onDialogDismissed(keyDialog);
        // Dismissing the progress dialog also cancels, so a run that ends after a dismissal never
        // finishes the screen.
        if (keyDialog == R.string.Please_wait_while_the__mTrip_Genius__calculates_your_trip_itinerary) {
            GeniusPlanner.cancelled = true;
        }
    }

    @Override
    public final void onPlaceClick(int dialogId, int id, boolean forEdit) {
        // Opens the place dialog for the chosen id, with -1 as the first argument and the
        // Private_Place string.
        Navigator.showPlaceDialog(-1, dialogId, id, R.string.Private_Place, false,
                getSupportFragmentManager());
    }

    @Override
    public final void onMenuAction(int dialogId, int action) {
        // 1040 is the menu opened by showAccommodationDialog; actions from other dialog ids are
        // ignored.
        if (dialogId == 1040) {
            switch (action) {
                case 12111112:
                    ItemDialogs.show(900000, getSupportFragmentManager());
                    break;
                case 12111113:
                    AccomodationNavigator.openAccomodation(900001, this, false, AddSource.ACCOMODATION_GENIUS);
                    break;
                default:
                    // Any other action first checks in the background whether an accommodation
                    // exists: with none, the place dialog opens with ids 102 and 900000; with one,
                    // AccomodationNavigator opens for 900000 with its flag set to true.
                    TaskRunner.execute(new BackgroundTask() {

                        @Override
                        public final Object compute() throws Exception {
                            return Poi.hasAccommodation(DatabaseHelper.getInstance(getApplicationContext()));
                        }

                        @Override
                        public final void onResult(Object result) {
                            if (!isFinishing()) {
                                Boolean hasAcco = (Boolean) result;
                                if (!hasAcco) {
                                    Navigator.showPlaceDialog(-1, 102, 900000, R.string.Private_Place,
                                            false, getSupportFragmentManager());
                                } else {
                                    AccomodationNavigator.openAccomodation(900000, TripGeniusActivity.this, true,
                                            AddSource.ACCOMODATION_GENIUS);
                                }
                            }
                        }
                    });
                    break;
            }
        }
    }

    @Override
    public final androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The loader id and args are ignored; each load runs the genius category query and passes
        // the cursor through CursorUtils.prepare before onLoadFinished receives it.
        return new AbstractCursorLoader(this) {
            @Override
            public final Object loadInBackground() {
                return CursorUtils.prepare(CategoryQuery.queryGeniusCategories(
                        DatabaseHelper.getInstance(TripGeniusActivity.this.getApplicationContext())));
            }
        };
    }

    @Override
    public final void onLoaderReset(androidx.loader.content.Loader loader) {
        if (listView != null) {
            listView.setAdapter(null);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // A null button is ignored so that reading its id cannot fail.
        if (buttonView == null) {
            return;
        }
        switch (buttonView.getId()) {
            // Switch states are stored as 1 or 0. Both read back with a default of 1 (checked) in
            // onCreateActivity.
            case R.id.overwriteVisitSB:
                // Both switches are saved the moment they change, and calculateItinerary reads
                // U_DO_INCLUDE_FAVORITES back when planning starts.
                AppPreferences.putInt("U_DO_REGENERATE",
                        isChecked ? 1 : 0,
                        getApplicationContext());
                break;
            case R.id.favoriteSB:
                AppPreferences.putInt("U_DO_INCLUDE_FAVORITES",
                        isChecked ? 1 : 0,
                        getApplicationContext());
                break;
            case R.id.onlyUsedFavorite:
                // Turning only-favorites on hides the category list, its separators and the
                // favorite type row. The choice is stored as KY_IS_ONLY_FAV, which GeniusDataTask
                // reads back the next time the screen opens.
                separatorView.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                separatorFavView.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                favoriteTypeView.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                AppPreferences.getInstance(getApplicationContext()).putBoolean("KY_IS_ONLY_FAV", isChecked);
                onlyFavorites = isChecked;
                listView.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * @see com.velbevik.view.BaseMtripActivity#onCreateActivity(Bundle)
     */
    @Override
    public final void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        setContentView(R.layout.trip_genius_activity);
        Analytics.trackScreen("Genius");

        // Create task for calculate trip
        calculateTask = this::calculateItinerary;

        separatorView = findViewById(R.id.separatorLL);
        separatorFavView = findViewById(R.id.separatorLLFav);
        favoriteTypeView = findViewById(R.id.favoriteTypeLL);
        // Define listener for launch button
        findViewById(R.id.launchBtn).setOnClickListener(this);
        listView = findViewById(R.id.categoriesPrefLV);
        accommodationText = findViewById(R.id.selectedAccommodationTV);
        dateFragment = (TowDateFragment) getSupportFragmentManager().findFragmentById(R.id.dateFragment);
        // Read once, before GeniusDataTask starts, because that task uses it to decide whether to
        // look up the accommodation.
        accommodationEnabled = AppSettings.getInstance(getApplicationContext()).accommodationEnabled;
        if (accommodationEnabled) {
            findViewById(R.id.selectedAccommodationBtn).setOnClickListener(v -> showAccommodationDialog());
        } else {
            // Hide all accommodation elements
            hideAccommodationViews();
        }
        // onlyFavorites still holds its default false here, so the list and favorite views start
        // visible; the switch handler hides them when only-favorites is reported as checked.
        listView.setVisibility(onlyFavorites ? View.GONE : View.VISIBLE);
        separatorFavView.setVisibility(onlyFavorites ? View.GONE : View.VISIBLE);
        favoriteTypeView.setVisibility(!onlyFavorites ? View.VISIBLE : View.GONE);
        // Get switch button for managed the modification type
        SwitchButton favoriteSwitch = (SwitchButton) findViewById(R.id.favoriteSB);
        favoriteSwitch.setChecked(AppPreferences.getInt("U_DO_INCLUDE_FAVORITES",
                1,
                getApplicationContext()) == 1);
        favoriteSwitch.setOnCheckedChangeListener(this);
        SwitchButton switchButton = (SwitchButton) findViewById(R.id.overwriteVisitSB);
        switchButton.setChecked(AppPreferences.getInt("U_DO_REGENERATE",
                1,
                getApplicationContext()) == 1);
        switchButton.setOnCheckedChangeListener(this);

        onlyUsedFavSwitch = (SwitchButton) findViewById(R.id.onlyUsedFavorite);
        onlyUsedFavSwitch.setOnCheckedChangeListener(this);
        onlyUseFavHelper = findViewById(R.id.helperOnlyUseFav);

        final TextView valueTV = (TextView) findViewById(R.id.visitIntensityValueTV);
        double minValue = 0.85;
        // The lower bound comes from a string resource. If it does not parse as a number, the
        // error is logged and 0.85 is kept.
        try {
            minValue = Double.valueOf(this.getString(R.string.mtrip_min_do_intensity));
        } catch (final Exception e) {
        	ErrorLogger.log(e,false);
        }
        final double min_intensity = minValue;
        // The stored intensity defaults to 1.0 when the preference has never been written.
        float intensity = AppPreferences.getFloat("U_DO_INTENSITY", 1f, this.getApplicationContext());
        final SeekBar seekBSB = (SeekBar) this.findViewById(R.id.visitIntensitySB);
        // The slider holds (intensity - min) * 120, rounded. With min 0.85 and the default 1.0
        // this is 18. Saving reverses it: 18 / 120 + 0.85 = 1.0.
        seekBSB.setProgress((int) Math.round(120.0 * (intensity - min_intensity)));

        // The label thresholds scale with the slider's maximum taken from the layout rather than a
        // fixed number.
        final int maxProgress = seekBSB.getMax();
        showIntensityLevel(valueTV, seekBSB.getProgress(), maxProgress);

        seekBSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // The value is saved only when the finger lifts, not on every step; dragging only
            // updates the label.
            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                AppPreferences.putFloat("U_DO_INTENSITY",
                        (float) ((((double) seekBar.getProgress()) / 120.0) + min_intensity),
                        getApplicationContext());
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean arg2) {
                showIntensityLevel(valueTV, progress, maxProgress);
            }
        });

        // Started only after every view it touches is assigned, because its onResult skips all
        // work if any of them is still null.
        TaskRunner.execute(new GeniusDataTask(this));
        // Started last because onLoadFinished ignores results while listView is null.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    /**
     * Splits progress into thirds of the maximum using integer division. With a maximum of 100 the
     * cut is 33: progress up to 33 is low, 34 to 66 is middle, and 67 and above is high. A value
     * exactly at a third falls into the first branch.
     */
    private static void showIntensityLevel(TextView valueTV, int progress, int maxProgress) {
        if (progress <= maxProgress / 3) {
            valueTV.setText(R.string.low);
        } else if (progress >= maxProgress / 3 && progress <= 2 * (maxProgress / 3)) {
            valueTV.setText(R.string.middle);
        } else {
            valueTV.setText(R.string.high);
        }
    }

    /**
     * Called when accommodation is disabled, and by GeniusDataTask once an accommodation name is
     * known. It hides only the separator and the select button, not the name text.
     */
    final void hideAccommodationViews() {
        findViewById(R.id.separatorLLAccoTrue).setVisibility(View.GONE);
        findViewById(R.id.selectedAccommodationBtn).setVisibility(View.GONE);
    }

    // Runs on the UI thread once the itinerary calculation is over
    private void onCalculationFinished() {
        // When the activity is finishing, the dialog and the result are both left alone.
        if (!isFinishing()) {
            ProgressDialogFragment.hide(getSupportFragmentManager());
            // A cancelled or failed run leaves the screen open with no result set.
            if (!GeniusPlanner.cancelled) {
                EventAnalytics.logEvent(getApplicationContext(), "create_item",
                        new AnalyticsParams().put("item_category", "itinerary").put("action", "genius").bundle);
                // When the add source is ACCOMODATION_GENIUS, the same value passed to
                // AccomodationNavigator in onMenuAction, it is cleared so it applies only once,
                // and the user goes home instead of getting RESULT_OK.
                if (AppState.getInstance().addSource == AddSource.ACCOMODATION_GENIUS) {
                    AppState.getInstance().addSource = null;
                    Navigator.openHome(true, (Context) this);
                    return;
                }
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
    }

    // Runs on a background thread
    private void calculateItinerary() {
        try {
            // Favorites mode is 2 when only favorites are used, otherwise the stored switch value,
            // 1 or 0, with a default of 1.
            new GeniusPlanner(dateFragment.getStartTime(), dateFragment.getEndTime(),
                    onlyFavorites ? 2 : AppPreferences.getInt("U_DO_INCLUDE_FAVORITES", 1, getApplicationContext()),
                    DatabaseHelper.getInstance(getApplicationContext()), getApplicationContext());
            // Any exception is logged and refreshUi is still posted, so the progress dialog gets
            // dismissed; the run then counts as cancelled, so the screen stays open, and the user
            // is told.
            Trip.loadMainTrip(DatabaseHelper.getInstance(getApplicationContext()), false);
        } catch (Exception e) {
            ErrorLogger.log(e, false);
            GeniusPlanner.cancelled = true;
            runOnUiThread(() -> ToastUtils.show(R.string.An_error_has_occured__please_try_later, getApplicationContext()));
        }
        // The error toast and refreshUi both go through runOnUiThread, so the toast is queued
        // before the dialog is hidden.
        runOnUiThread(refreshUi);
    }

    /**
     * Opens menu 1040, whose choices come back through onMenuAction.
     */
    private void showAccommodationDialog() {
        TripDialogs.showWithType(1040, getSupportFragmentManager());
    }

    /**
     * Shows one row per genius category, each with an intensity slider. Intensities for every row
     * are read from preferences when a cursor arrives and cached by preference key, so binding
     * never reads preferences, and slider changes update both the cache and storage.
     */
    final class CategoryCursorAdapter extends androidx.cursoradapter.widget.ResourceCursorAdapter {

        // Column index
        private int nameColumn;
        private int categoryIdColumn;

        // define intensity pref by category
        private final HashMap<String, Float> intensityByCategory = new HashMap<>();

        private CategoryCursorAdapter(final Cursor cursor) {
            super(TripGeniusActivity.this.getApplicationContext(), R.layout.trip_genius_items, cursor);
            this.loadIntensities(cursor);
        }

        /**
         * Walks the cursor from its current position to the end with moveToNext. The id column is
         * looked up first because the loop needs it. Each id maps to the key U_INTENSITY_ plus the
         * id, such as U_INTENSITY_7, with a default of 2.5. Entries are added or replaced, never
         * removed.
         */
        private void loadIntensities(final Cursor cursor) {
            if (cursor == null) {
                return;
            }

            this.categoryIdColumn = cursor.getColumnIndex("ZCATEGORY_ZIDMTRIP");
            while (cursor.moveToNext()) {
                final String keyValue = "U_INTENSITY_" + cursor.getInt(categoryIdColumn);
                intensityByCategory.put(keyValue,
                        AppPreferences.getFloat(keyValue, 2.5f, TripGeniusActivity.this.getApplicationContext()));
            }
            this.nameColumn = cursor.getColumnIndex("ZCATEGORY_ZNAME");
        }

        @Override
        public final View newView(Context context, Cursor cursor, ViewGroup parent) {
            final LayoutInflater layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflated against the parent for its layout params but not attached to it.
            final View v = layoutInflater.inflate(R.layout.trip_genius_items, parent, false);
                    /* Construct the view Holder */
            final ViewHolder viewHolder = new ViewHolder(v);
                    /* Set the listener for seek bar */
            viewHolder.intensityBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {

                        // The listener reads viewHolder.categoryId at release time, and bindView
                        // rewrites that id whenever the view is reused, so the value goes to the
                        // row currently shown. Progress is divided by 24: progress 60 stores 2.5,
                        // the same as the default.
                        @Override
                        public void onStopTrackingTouch(final SeekBar seekBar) {
                            AppPreferences.setIntensity(TripGeniusActivity.this.getApplicationContext(),
                                    viewHolder.categoryId.intValue(),
                                    (float) (((double) seekBar.getProgress()) / 24.0));
                            // The cache is updated as well, so a later bindView of this category
                            // shows the new value.
                            intensityByCategory.put("U_INTENSITY_" + viewHolder.categoryId,
                                    (float) (((double) seekBar.getProgress()) / 24.0));
                        }

                        @Override
                        public void onStartTrackingTouch(final SeekBar seekBar) {
                        }

                        @Override
                        public void onProgressChanged(final SeekBar seekBar, final int progress,
                                                      final boolean arg2) {
                        }
                    });

                    /* Store the view Holder */
            v.setTag(viewHolder);

            return v;
        }

        @Override
        public final void bindView(final View v, final Context context, final Cursor cursor) {
            final ViewHolder viewHolder = (ViewHolder) v.getTag();
            // The row's id is refreshed first, because the slider listener built in newView reads
            // it.
            viewHolder.categoryId = cursor.getInt(this.categoryIdColumn);
            final String name = cursor.getString(this.nameColumn);
            viewHolder.nameView.setText(name);

            // A category missing from the cache falls back to the same 2.5 default used when
            // loading.
            final Float pref = this.intensityByCategory.get("U_INTENSITY_" + viewHolder.categoryId);
            final Float intensityFactor = pref == null ? 2.5f : pref;
            // The default 2.5 gives progress 60; the value is rounded to the nearest step.
            viewHolder.intensityBar.setProgress((int) Math.round(24.0 * intensityFactor));
        }

        @Override
        public final void changeCursor(final Cursor cursor) {
            // Intensities are loaded before the superclass takes the cursor, so rows bound
            // afterwards already find their values; swapCursor keeps the same order.
            this.loadIntensities(cursor);
            super.changeCursor(cursor);
        }

        @Override
        public final Cursor swapCursor(final Cursor cursor) {
            this.loadIntensities(cursor);
            return super.swapCursor(cursor);
        }

        final class ViewHolder {
            /**
             * Set in bindView and null until the view is first bound.
             */
            protected Integer categoryId;
            public final TextView nameView;
            public final SeekBar intensityBar;

            public ViewHolder(final View rootView) {
                nameView = (TextView) rootView.findViewById(R.id.itemName);
                intensityBar = (SeekBar) rootView.findViewById(R.id.itemSB);
            }
        }
    }
}
