package com.velbevik.view.component.calendar;

import android.content.Context;

import androidx.viewpager.widget.ViewPager;

import com.velbevik.async.BackgroundTask;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.Trip;

/**
 * Loads the active trip and shows its days in the calendar with the given day selected, moving the
 * pager of the days there too when there is one. A page of -1 selects the trip's current day.
 */
public final class CalendarPageTask extends BackgroundTask<Trip> {

    private final CalendarFragment calendar;
    private final ViewPager viewPager;
    private final int page;

    public CalendarPageTask(CalendarFragment calendar, ViewPager viewPager, int page) {
        this.calendar = calendar;
        this.viewPager = viewPager;
        this.page = page;
    }

    @Override
    protected Trip compute() throws Exception {
        final Context context = calendar != null ? calendar.getContext() : null;
        if (context == null) {
            return null;
        }
        return Trip.getActiveTrip(DatabaseHelper.getInstance(context));
    }

    @Override
    public void onResult(Trip trip) {
        if (trip == null || calendar == null || calendar.isActivityGone() || calendar.getView() == null) {
            return;
        }
        final int index = page >= 0 ? page : trip.currentDay - 1;
        if (viewPager != null && viewPager.getAdapter() != null) {
            viewPager.setCurrentItem(index);
        }
        calendar.showTrip(trip, index);
    }
}
