/*
 * Shows the main trip one day per ViewPager page, with each page a visit-list fragment created
 * from its position. The trip is read from the database when the activity is created, then
 * reloaded on a background task after day changes, dialog callbacks and data results, and the page
 * count comes from it. When the pager settles, the selected day is written back to the database
 * and the trip reloaded so the weekday and day-number labels follow it. Ordering visits either
 * opens a dialog or requests a location, and the location update orders the trip in the background
 * before confirming with a message.
 */
package com.velbevik.view.trip;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.velbevik.Navigator;
import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.Trip;
import com.velbevik.offline.dialog.FragmentDialogHelper;
import com.velbevik.itinerary.order.ItineraryOrderer;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.EventAnalytics;
import com.velbevik.tools.AnalyticsParams;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ToastUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.base.ConfirmDialog;
import com.velbevik.view.fragment.trip.visitswitch.TripSwitchVisitListFragment;
import com.velbevik.view.trip.dialog.PoiVisitDialog;
import com.velbevik.view.trip.dialog.ReorderTripDialog;
import com.velbevik.view.trip.dialog.SwitchDayDialog;
import com.runawaytrips.guides.alicante.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TripActivitySwitchActivity extends BaseMtripActivity implements PoiVisitDialog.PoiVisitListener {

    private ViewPager viewPager;

    /**
     * Replaced on the main thread by each loadTrip result and read by PageAdapter for the page
     * count, which is 0 while it is null; it is also null after onDestroy.
     */
    public Trip trip;
    private TextView dateTextView;
    private TextView dayNumberTextView;
    /**
     * Both formats stay null until onCreateActivity builds them, and updateDateLabels does nothing
     * while either is null.
     */
    private SimpleDateFormat weekdayFormat = null;
    private SimpleDateFormat dayFormat = null;
    /**
     * The last location reported to onLocationUpdate; the ordering task reads this field instead
     * of the callback argument, so it skips ordering if the field has been cleared by then.
     */
    Location location;
    private View mapIconView;


    /**
     * Every location update is stored, but only one answering REQUEST_LOCATION_ORDER_VISIT starts
     * ordering; the compute step returns null, so onResult only logs and shows the message.
     */
    @Override
    public final void onLocationUpdate(int i, Location location) {
        super.onLocationUpdate(i, location);
        this.location = location;
        if (REQUEST_LOCATION_ORDER_VISIT == i) {
            TaskRunner.execute(new BackgroundTask() {
                @Override
                public final Object compute() throws Exception {
                    Location currentLocation = TripActivitySwitchActivity.this.location;
                    if (currentLocation != null) {
                        // The main trip is read again from the database rather than taken from the
                        // trip field, so ordering works on the stored state even if a loadTrip is
                        // still pending.
                        ItineraryOrderer.orderFromLocation(Trip.getMainTrip(DatabaseHelper.getInstance(getApplicationContext())), new org.mapsforge.a.a.a_2(currentLocation), DatabaseHelper.getInstance(getApplicationContext()));
                    }
                    return null;
                }

                @Override
                public final void onResult(Object result) {
                    // When the activity is closing, neither the event nor the confirm dialog is
                    // produced, although the ordering has already been written.
                    if (!isFinishing()) {
                        // track event
                        EventAnalytics.logEvent(getApplicationContext(), "other", new AnalyticsParams().put("item_category", "itinerary").put("action", "order").bundle);

                        ConfirmDialog.showMessage(getString(R.string.Smart_Order), getString(R.string.OK), getString(R.string.Done), getSupportFragmentManager());
                    }
                }
            });
        }
    }

    @Override
    public final void onLocationError(int i, Location location) {
        super.onLocationError(i, location);
        // Errors for other request codes are left entirely to the base class.
        if (REQUEST_LOCATION_ORDER_VISIT == i) {
            FragmentDialogHelper.showLocationError(this);
        }
    }

    /**
     * These codes route results back to onDataReceived and onLocationUpdate, so they must stay
     * distinct from each other.
     */
    public static final int REQUEST_TRIP_SWITCH = 1048;
    /**
     * A data result under this code rebuilds the pages and reloads the trip without refreshing the
     * date labels.
     */
    private static final int REQUEST_DELETE_VISIT = 1049;
    static final int REQUEST_LOCATION_ORDER_VISIT = 302;

    public final void onSwitchRequested() {
        Navigator.navigateTripSwitch(true, this);
    }

    /**
     * An empty result becomes -1, which onPeriodSelected turns into page 0: max(0, min(-1 - 1,
     * count)) is 0.
     */
    @Override
    public final void onDataReceived(int requestCode, String result, Object data) {
        super.onDataReceived(requestCode, result, data);
        if (requestCode == REQUEST_TRIP_SWITCH) {
            int newTripId = -1;
            if (!StringUtils.isEmpty(result)) {
                newTripId = Integer.valueOf(result);
            }
            onPeriodSelected(newTripId);
        } else if (requestCode == REQUEST_DELETE_VISIT) {
            reloadPages(false, false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing these after super.onDestroy is why loadTrip's onResult checks isFinishing and
        // updateDateLabels checks each reference for null.
        location = null;
        trip = null;
        viewPager = null;
        dateTextView = null;
        dayNumberTextView = null;
        dayFormat = null;
        weekdayFormat = null;
        mapIconView = null;
    }

    private final ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {

        int pendingPage = -1;
        // Holds the last index from onPageSelected until the scroll state returns to idle, when it
        // becomes the stored day.
        int selectedPage = 0;

        @Override
        public final void onPageScrolled(int arg0, float arg1, int arg2) {
            if (pendingPage != arg0 && pendingPage != -1)
                pendingPage = arg0;
            else
                pendingPage = -1;
        }

        @Override
        public final void onPageSelected(int pageNumber) {
            this.selectedPage = pageNumber;
        }

        @Override
        public final void onPageScrollStateChanged(int pageNumber) {

            // Only an argument of 0 persists the day. The day stored is the last page reported to
            // onPageSelected plus one, since days are 1-based: page index 2 becomes day 3.
            boolean pendingChange = pageNumber != 0;
            if (!pendingChange) {
                trip.currentDay = selectedPage + 1;
                // The day is saved under the trip's pk and shareId, then loadTrip(true) reloads
                // the trip and redraws the date labels for the new day.
                Trip.setDayNumber(DatabaseHelper.getInstance(getApplicationContext()), trip.currentDay, trip.pk, trip.shareId);
                loadTrip(true);
            }
        }
    };

    /**
     * A fresh adapter makes every page rebuild, and the index read beforehand restores the visible
     * page. With updateTrip true the trip field is taken as current and only the labels are
     * redrawn when updateDate is set; with it false the trip is reloaded asynchronously and
     * updateDate is passed on.
     */
    private void reloadPages(boolean updateTrip, boolean updateDate) {
        int currentItem = viewPager.getCurrentItem();
        viewPager.setAdapter(new PageAdapter(getSupportFragmentManager()));
        viewPager.setCurrentItem(currentItem);
        if (!updateTrip) {
            loadTrip(updateDate);
        } else {
            if (updateDate) {
                updateDateLabels();
            }
        }
    }


    @Override
    public final void onPeriodUpdated() {
        reloadPages(false, false);
    }

    @Override
    public final void onDialogClosed() {
        loadTrip(false);
    }

    @Override
    public final void onVisitDeleted() {
        loadTrip(true);
        ToastUtils.show(R.string.Removed_from_your_itinerary, this);
    }

    @Override
    public final void onPeriodSelected(int periodNumber) {
        // The new adapter takes its page count from the trip as it stands now, before the reload
        // at the end of this method.
        viewPager.setAdapter(new PageAdapter(getSupportFragmentManager())); // reload adapter
        // clamp the period number to the page count
        if (viewPager.getAdapter() != null) {
            // Period numbers are 1-based and page indexes 0-based: period 3 with 5 pages selects
            // index 2, and period 0 selects index 0.
            viewPager.setCurrentItem(Math.max(0,Math.min(periodNumber - 1, viewPager.getAdapter().getCount())));
        }
        loadTrip(true);
    }


    /**
     * Builds one page per day of the trip field; since the field changes after each reload,
     * callers swap in a new adapter to show a changed count.
     */
    public final class PageAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

        public PageAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public final int getCount() {
            if (trip != null)
                return (int) trip.getTotalDays();
            return 0;
        }

        @Override
        public final Fragment getItem(int position) {
            // Each fragment receives only its position, so the day it shows depends on that index
            // alone.
            return TripSwitchVisitListFragment.newInstance(position);
        }

        @Override
        public final int getItemPosition(Object object) {
            // POSITION_NONE: always recreate the pages
            return POSITION_NONE;
        }
    }

    /**
     * A null result or a closing activity leaves the trip, map icon and labels untouched. The
     * adapter is not replaced here, so a changed day count appears only on the next reloadPages or
     * onPeriodSelected.
     */
    public final void loadTrip(final boolean updateDate) {

        TaskRunner.execute(new BackgroundTask() {

            @Override
            public final Object compute()
                    throws Exception {
                boolean received = false;
                return Trip.loadMainTrip(DatabaseHelper.getInstance(getApplicationContext()), received);
            }

            @Override
            public final void onResult(Object data) {

                Trip tempTrip = (Trip)data;
                if (tempTrip == null || isFinishing())
                    return;

                trip = tempTrip;
                // The map icon is shown only while the reloaded trip reports hasVisitInCd.
                if (mapIconView != null)
                    mapIconView.setVisibility(trip.hasVisitInCd ? View.VISIBLE : View.GONE);

                if (updateDate)
                    updateDateLabels();
            }
        });
    }

    /**
     * Update the labels for the date (day, weekday, date)
     */
    private void updateDateLabels() {
        // Skips quietly before onCreateActivity has built the formats and views, and after onDestroy has
        // cleared them.
        if (dayFormat == null || weekdayFormat == null || dateTextView == null || dayNumberTextView == null || trip == null)
            return;
        Date date = trip.getDateForDay();
        // A trip with no date for its current day leaves the previous label text in place.
        if (date == null)
            return;
        // The date view gets the short weekday from "EEE" and the day-number view gets the
        // two-digit day from "dd"; a date on the 5th shows "05".
        dateTextView.setText(weekdayFormat.format(date));
        dayNumberTextView.setText(dayFormat.format(date));
    }

    @Override
    public final void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);

        // track screen view
        String sLabel = "Switch itinerary";
        Analytics.trackScreen(sLabel);

        // The trip is read synchronously before the views are set up, so the first page count, map
        // icon and labels come from it.
        trip = Trip.getMainTrip(DatabaseHelper.getInstance(getApplicationContext()));
        setContentView(R.layout.trip_activity_switch_activity);

        org.mapsforge.b.a.a_2.c().a(true);

        // Map icon
        mapIconView = findViewById(R.id.mapIcon1);
        // A missing trip hides the icon, as does a trip without hasVisitInCd.
        mapIconView.setVisibility((trip != null && trip.hasVisitInCd) ? View.VISIBLE : View.GONE);
        mapIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMap();
            }
        });

        final Context context = getApplicationContext();
        // Date formats
        dayFormat = new SimpleDateFormat("dd", AppPreferences.getLocale(context));
        weekdayFormat = new SimpleDateFormat("EEE", AppPreferences.getLocale(context));

        // Find widgets
        dateTextView = (TextView) findViewById(R.id.dateTV);
        dayNumberTextView = (TextView) findViewById(R.id.dayNumberTV);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // ViewPager takes the page margin in pixels.
        viewPager.setPageMargin(10);
        viewPager.setPageMarginDrawable(R.drawable.bkg_row_items);
        // The formats and text views are assigned above this call, so updateDateLabels can fill
        // the labels from the trip just read.
        reloadPages(true, true);
        // Removing before adding keeps a single registration of the listener.
        viewPager.removeOnPageChangeListener(pageChangeListener);
        viewPager.addOnPageChangeListener(pageChangeListener);

        findViewById(R.id.orderReorderLL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orderVisits(context);
            }
        });

        findViewById(R.id.switchDayLL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSwitchDayDialog();
            }
        });

        if (trip != null)
            viewPager.setCurrentItem(trip.currentDay - 1);
    }

    private void openMap() {
        Navigator.openTripMapSwitch(true, this);
    }

    /**
     * Shows the order dialog when enabled in the settings, otherwise orders the visits from the current location.
     */
    private void orderVisits(Context context) {
        // When the settings flag is on, the dialog is shown and no location is requested.
        if (AppSettings.getInstance(context).enabled) {
            ReorderTripDialog.show(getSupportFragmentManager());
            return;
        }
        // The result arrives in onLocationUpdate or onLocationError under this code.
        startLocationRequest(REQUEST_LOCATION_ORDER_VISIT, true);
    }

    private void showSwitchDayDialog() {
        SwitchDayDialog.show(getSupportFragmentManager());
    }

    @Override
    public final String getScreenName() {
        // Returns a fixed name that differs from the label passed to trackScreen in
        // onCreateActivity.
        return "Trip order";
    }


}
