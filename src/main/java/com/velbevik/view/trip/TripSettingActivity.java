/*
 * Lets the user rename the current trip, change its dates or reset it. Dates are filled
 * synchronously in onCreateActivity, while the name comes from loader 0 on a worker thread. Saving
 * validates the dates, renames the trip if needed, stores the new dates, updates the accommodation
 * with the new start day, calls TripVisit.deleteVisitsAfterDay with the new length and opens the
 * trip screen. showResetDialog opens the reset confirmation, and a dialog action with id 1047 runs
 * resetTrip in the background behind progress dialog 145.
 */
package com.velbevik.view.trip;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.velbevik.Navigator;
import com.velbevik.guide.Poi;
import com.velbevik.guide.Trip;
import com.velbevik.guide.TripVisit;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.util.DateUtils;
import com.velbevik.async.TaskRunner;
import com.velbevik.async.BackgroundTask;
import com.velbevik.database.DatabaseCleaner;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.component.calendar.TowDateFragment;
import com.velbevik.view.trip.dialog.TripDeleteDialog;
import com.runawaytrips.guides.alicante.R;

import java.util.Calendar;
import java.util.Date;

public class TripSettingActivity extends BaseMtripActivity implements androidx.loader.app.LoaderManager.LoaderCallbacks {
    EditTextMtrip tripNameEdit;
    TowDateFragment dateFragment;

    @Override
    public final void onLoadFinished(androidx.loader.content.Loader loader, Object data) {
        String name = (String) data;
        // The name is dropped once onDestroy has nulled the field.
        if (!isFinishing() && tripNameEdit != null) {
            tripNameEdit.setText(name);
        }
    }

    @Override
    public final androidx.loader.content.Loader<String> onCreateLoader(int id,
                                            Bundle args) {
        return new androidx.loader.content.AsyncTaskLoader(this) {

            @Override
            public final Object loadInBackground() {
                return loadTripName();
            }

            // Any failure, including the lack of a current trip, yields an empty name instead of
            // failing the load; a null name also becomes empty.
            private String loadTripName() {
                try {
                    final Trip trip = Trip.getCurrent(DatabaseHelper.getInstance(TripSettingActivity.this.getApplicationContext()));
                    return StringUtils.nullToEmpty(trip.name);
                } catch (Exception e) {
                    return "";
                }
            }

            @Override
            public final void onStartLoading() {
                super.onStartLoading();
                // AsyncTaskLoader does not load on start by itself, so without forceLoad
                // onLoadFinished would never run.
                forceLoad();
            }
        };
    }

    @Override
    public final void onLoaderReset(androidx.loader.content.Loader loader) {
    }

    @Override
    public final void closeScreen() {
        // Closing this screen goes to the home screen instead of just finishing.
        Navigator.openHome(true, (Context) this);
    }

    @Override
    public final void onDialogAction(int typeDlg, String nameDlg, Object datas) {
        super.onDialogAction(typeDlg, nameDlg, datas);

        // 1047 starts the reset; other dialog ids reach only the superclass.
        if (typeDlg == 1047) {
            TaskRunner.execute(new BackgroundTask() {

                @Override
                public final Object compute() throws Exception {
                    return resetTrip(getApplicationContext());
                }

                @Override
                public final void onPrepare() {
                    super.onPrepare();
                    // Progress 145 stays up until onResult, which hides it only while the activity
                    // is not finishing.
                    showProgress(145);
                }

                @Override
                public final void onResult(Object result) {
                    Boolean done = (Boolean) result;
                    super.onResult(done);
                    if (!isFinishing()) {
                        hideProgress(145);
                        // The trip screen opens only on success; on failure the user stays here
                        // with no message.
                        if (done) {
                            Navigator.openTrip(TripSettingActivity.this);
                        }
                    }
                }
            });
        }
    }

    /**
     * Clears the start location and direction, resets trip usage, then deletes POIs and favorites,
     * in that order. The first exception stops the remaining steps and returns false, and steps
     * already done are not undone. It is static, so it needs only a Context.
     */
    public static Boolean resetTrip(Context context) {
        try {
            AppPreferences.clearStartLocation(context);
            AppPreferences.setCurrentDirection(-1, context);
            Trip.resetTripUsage(DatabaseHelper.getInstance(context));
            DatabaseCleaner cleaner = new DatabaseCleaner(context);
            cleaner.deletePois();
            cleaner.deleteFavorites();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dateFragment = null;
        tripNameEdit = null;
        getSupportLoaderManager().destroyLoader(0);
    }

    /**
     * @see BaseMtripActivity#onCreateActivity(Bundle)
     */
    @Override
    public final void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        setContentView(R.layout.trip_setting_activity);
        Analytics.trackScreen("Setting");
        tripNameEdit = (EditTextMtrip) findViewById(R.id.yourTripNameET);
        AppSettings.get();
        findViewById(R.id.saveBtn).setOnClickListener(v -> saveTrip(false));
        dateFragment = (TowDateFragment) getSupportFragmentManager().findFragmentById(R.id.dateFragment);

        findViewById(R.id.resetTripBtn).setOnClickListener(v -> showResetDialog());
        // A current trip must exist here, because getStartDays is called on it directly; the name,
        // by contrast, arrives later from the loader.
        final Trip trip = Trip.getCurrent(DatabaseHelper.getInstance(getApplicationContext()));
        dateFragment.setDates(trip.getStartDays(), trip.getEndDays(), true, getApplicationContext());
        AppSettings.get();
        getSupportLoaderManager().initLoader(0, null, this);
    }

    // Validates the selected dates, then stores the trip name and dates
    private void saveTrip(boolean keepName) {
        // An end before the start shows a toast; otherwise a span under 0.5 from
        // DateUtils.daysBetween shows a message. Either failure returns before anything is
        // written.
        long start = dateFragment.getStartTime();
        long end = dateFragment.getEndTime();
        boolean valid = true;
        if (new Date(dateFragment.getEndTime()).before(new Date(dateFragment.getStartTime()))) {
            showToast(getString(R.string.Your_departure_date_must_be_after_your_arrival_date), false);
            valid = false;
        }
        if (valid && DateUtils.daysBetween(start, end) < 0.5) {
            Navigator.showMessage(getString(R.string.Your_trip_starts_and_ends_the_same_day_tow_points__invalid_arrival_and_departure_start_periods),
                    (FragmentActivity) this);
            valid = false;
        } else {
            AppSettings.get();
        }
        if (!valid) {
            return;
        }
        DatabaseHelper db = DatabaseHelper.getInstance(getApplicationContext());
        Trip trip = Trip.getCurrent(db);
        // The save button passes false, so the name is always compared. Only a case-insensitive
        // difference renames, so changing Paris to paris keeps the old name.
        if (!keepName) {
            String name = tripNameEdit.getText().toString();
            if (!name.equalsIgnoreCase(trip.name)) {
                trip.name = name;
                // The active trip is reloaded only when the rename reports success.
                if (Trip.renameTrip(db, name, trip.pk, trip.shareId)) {
                    Trip.loadActiveTrip(db, false);
                }
            }
        }
        long newStart = dateFragment.getStartTime();
        long newEnd = dateFragment.getEndTime();
        Calendar calendar = Calendar.getInstance();
        // Each date passes through DateUtils.shiftByOffset before it is stored.
        calendar.setTime(DateUtils.toDateOrNull(newStart));
        trip.setStartDate(DateUtils.shiftByOffset(calendar.getTimeInMillis(), false));
        calendar.setTime(DateUtils.toDateOrNull(newEnd));
        // The change flags and updatedAt are all set before saveMainTrip is given the trip.
        trip.modified = true;
        trip.datesChanged = true;
        trip.setEndDate(DateUtils.shiftByOffset(calendar.getTimeInMillis(), false));
        trip.updatedAt = System.currentTimeMillis();
        Trip.saveMainTrip(trip, true, DatabaseHelper.getInstance(getApplicationContext()));
        // A non-positive id means there is no accommodation; otherwise it is updated with the
        // trip's new start day.
        int accommodationId = Trip.findAccommodationId(db);
        if (accommodationId > 0) {
            Poi.updateAccommodation(accommodationId, trip.getStartDays(), false, db);
        }
        // The limit is the trip length plus one: if absDaysBetween gives 3, the call gets 4.0 for
        // this trip.
        TripVisit.deleteVisitsAfterDay(DateUtils.absDaysBetween(trip.endDate, trip.startDate) + 1.0, trip.pk, db);
        Navigator.openTrip(this);
    }

    private void showResetDialog() {
        TripDeleteDialog.showResetConfirm(getSupportFragmentManager(), getApplicationContext());
    }
}
