/*
 * Loads the active trip off the main thread and shows its days in a DayPicker built over this
 * fragment's strip, scroller and previous and next buttons. onViewCreated starts a
 * CalendarPageTask, and the task calls showTrip, which replaces any earlier picker and reports the
 * opening selection to the hosts. After that the picker calls back through the DayPicker.Listener
 * methods here, which pass each event on to the host and then to notifyPicked. lastIndex and
 * lastMonth carry the previous selection from one callback to the next, so the direction of a move
 * and a change of month can be detected.
 */
package com.velbevik.view.component.calendar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.velbevik.async.TaskRunner;
import com.velbevik.guide.Trip;
import com.velbevik.view.deeplink.CalendarHost;
import com.velbevik.view.deeplink.DayPicker;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.runawaytrips.guides.alicante.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The days of the active trip as a strip to pick one from. It opens on the trip's current day and
 * reports to its host, the parent fragment or else the activity, through whichever of
 * DayPicker.Listener, CalendarHost.Listener and CalendarHost.CalendarHostListener it implements.
 */
public class CalendarFragment extends BaseMtripFragment implements DayPicker.Listener {

    /**
     * Null until the trip is loaded, and again once the view is gone.
     */
    public DayPicker dayPicker;

    /**
     * Found in onViewCreated and nulled in onDestroyView; showTrip hands them to the DayPicker.
     */
    private HorizontalScrollView scroller;
    private LinearLayout row;
    private View previousButton;
    private View nextButton;
    /**
     * Index of the previous selection, -1 before any trip is shown; onDayChanged compares a new
     * day with it to choose between the journal and download actions.
     */
    private int lastIndex = -1;
    /**
     * Calendar.MONTH of the last selected date, or -1 when there is none; notifyPicked only
     * reports a month when it differs from this.
     */
    private int lastMonth = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.calendar_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        scroller = view.findViewById(R.id.daysHSV);
        row = view.findViewById(R.id.daysLL);
        previousButton = view.findViewById(R.id.previousDayBtn);
        nextButton = view.findViewById(R.id.nextDayBtn);
        // With no pager and page -1, the task selects the trip's current day, so a currentDay of 3
        // becomes index 2.
        TaskRunner.runAsync(new CalendarPageTask(this, null, -1));
    }

    @Override
    public void onPause() {
        super.onPause();
        final CalendarHost.CalendarHostListener host = findHost(CalendarHost.CalendarHostListener.class);
        if (host != null) {
            host.saveSelectedTab();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The old picker is released before its reference is dropped, and the views it was built
        // on are nulled right after.
        if (dayPicker != null) {
            dayPicker.release();
            dayPicker = null;
        }
        scroller = null;
        row = null;
        previousButton = null;
        nextButton = null;
    }

    /**
     * One-based number of the selected day; 0 before the trip is loaded.
     */
    public int getSelectedDay() {
        // A selectedIndex of 0 gives day 1.
        return dayPicker != null ? dayPicker.selectedIndex + 1 : 0;
    }

    /**
     * Zero-based index of the selected day.
     */
    public int getDayIndex() {
        return dayPicker != null ? dayPicker.selectedIndex : 0;
    }

    /**
     * Builds the days of the trip (a template counts its duration) and selects the one at index.
     */
    void showTrip(Trip trip, int index) {
        // A null row means the view is not created yet or is already destroyed, so a load that
        // finishes late is ignored.
        if (row == null) {
            return;
        }
        // A template counts its duration days; any other trip uses getTotalDays narrowed to int.
        final int count = trip.isTemplate ? trip.getDurationDays() : (int) trip.getTotalDays();
        if (dayPicker != null) {
            dayPicker.release();
            dayPicker = null;
        }
        // With no days the strip is emptied and dayPicker stays null, so getSelectedDay and
        // getDayIndex fall back to 0.
        if (count <= 0) {
            row.removeAllViews();
            final CalendarHost.Listener host = findHost(CalendarHost.Listener.class);
            if (host != null) {
                host.onSelectionCleared();
            }
            return;
        }
        List<Date> dates = null;
        // One Date per day, starting at getStartDays in milliseconds and stepping by Calendar.DATE
        // so month ends roll over: a start of 30 January with 3 days gives 30 and 31 January and 1
        // February. A trip without dates passes null.
        if (trip.hasDates()) {
            dates = new ArrayList<>();
            final Calendar day = Calendar.getInstance();
            day.setTimeInMillis(trip.getStartDays());
            for (int i = 0; i < count; i++) {
                dates.add(day.getTime());
                day.add(Calendar.DATE, 1);
            }
        }
        dayPicker = new DayPicker(scroller, row, previousButton, nextButton, count, dates, index, this);
        // Read back from the picker rather than taken from index.
        lastIndex = dayPicker.selectedIndex;
        lastMonth = monthOf(dayPicker.selectedDate);

        onCalendarRefreshed();
        final CalendarHost.Listener pickHost = findHost(CalendarHost.Listener.class);
        if (pickHost != null) {
            final Calendar selected = Calendar.getInstance();
            if (dayPicker.selectedDate != null) {
                selected.setTime(dayPicker.selectedDate);
            }
            // A year of 0 tells the host that the trip has no dates.
            pickHost.onYearSelected(dayPicker.selectedDate != null ? selected.get(Calendar.YEAR) : 0);
        }
        final CalendarHost.CalendarHostListener pageHost = findHost(CalendarHost.CalendarHostListener.class);
        if (pageHost != null) {
            // One-based, so index 2 is reported as day 3.
            pageHost.onDayChanged(lastIndex + 1);
        }
    }

    /**
     * The previous or next button moved the selection.
     */
    @Override
    public void onDayChanged(int day) {
        final DayPicker.Listener dayHost = findHost(DayPicker.Listener.class);
        if (dayHost != null) {
            dayHost.onDayChanged(day);
        }
        notifyPicked(day);
        final CalendarHost.CalendarHostListener pageHost = findHost(CalendarHost.CalendarHostListener.class);
        if (pageHost != null) {
            // A lower index than before means a move back and leads to the journal action; the
            // same or a higher index leads to the download action, so with lastIndex 4, day 3 goes
            // to the journal and day 5 to the download.
            if (day < lastIndex) {
                pageHost.handleJournalAction(day);
            } else {
                pageHost.handleDownloadAction(day);
            }
        }
        // Stored only after the host calls, so the comparison above sees the previous day.
        lastIndex = day;
    }

    /**
     * A day was tapped.
     */
    @Override
    public void onDaySelected(int day) {
        final DayPicker.Listener dayHost = findHost(DayPicker.Listener.class);
        if (dayHost != null) {
            dayHost.onDaySelected(day);
        }
        notifyPicked(day);
        final CalendarHost.CalendarHostListener pageHost = findHost(CalendarHost.CalendarHostListener.class);
        if (pageHost != null) {
            pageHost.handleEditorAction(day);
        }
        lastIndex = day;
    }

    @Override
    public void onDayUpdated(int dayNumber) {
        final DayPicker.Listener dayHost = findHost(DayPicker.Listener.class);
        if (dayHost != null) {
            dayHost.onDayUpdated(dayNumber);
        }
    }

    @Override
    public void onCalendarRefreshed() {
        final DayPicker.Listener dayHost = findHost(DayPicker.Listener.class);
        if (dayHost != null) {
            dayHost.onCalendarRefreshed();
        }
    }

    private void notifyPicked(int day) {
        final CalendarHost.Listener pickHost = findHost(CalendarHost.Listener.class);
        if (pickHost == null) {
            return;
        }
        // The month comes from the picker's selected date, not from day. Going from January (0) to
        // a day in February gives 1, so onMonthSelected(1) is called.
        final int month = monthOf(dayPicker != null ? dayPicker.selectedDate : null);
        if (month != -1 && month != lastMonth) {
            pickHost.onMonthSelected(month);
        }
        // Updated even to -1, so the next dated pick after an undated one reports its month.
        lastMonth = month;
        pickHost.onDaySelected(day);
    }

    private static int monthOf(Date date) {
        if (date == null) {
            return -1;
        }
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar.MONTH is zero-based, so January is 0.
        return calendar.get(Calendar.MONTH);
    }

    /**
     * The parent fragment when it is of the type, else the activity when it is, else null.
     */
    private <T> T findHost(Class<T> type) {
        // The parent is checked first, so it wins over the activity when both implement the type;
        // with no parent, isInstance(null) is false and the check falls through to the activity.
        final Fragment parent = getParentFragment();
        if (type.isInstance(parent)) {
            return type.cast(parent);
        }
        if (type.isInstance(getActivity())) {
            return type.cast(getActivity());
        }
        return null;
    }
}
