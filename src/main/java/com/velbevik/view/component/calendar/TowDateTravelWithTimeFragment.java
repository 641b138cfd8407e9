package com.velbevik.view.component.calendar;

import android.os.Bundle;
import android.view.View;

import com.runawaytrips.guides.alicante.R;

/**
 * A departure and an arrival, each with a date and a time. The first time the view is made, the
 * host (DateRangeListener, the parent fragment or else the activity) gives the initial times and
 * bounds, and is then told the dates are ready.
 */
public class TowDateTravelWithTimeFragment extends TowDateFragment {

    private boolean initialised;

    /**
     * Initial times and bounds; a bound of -1 leaves that side open.
     */
    public static class DateRange {
        public long departure;
        public long arrival;
        public long minDate = -1;
        public long maxDate = -1;
    }

    public interface DateRangeListener {
        DateRange getDateRange();

        /**
         * The initial dates are in place; hosts that load an existing item do it now.
         */
        default void onDateFragmentReady() {
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null || initialised) {
            return;
        }
        initialised = true;
        final DateRangeListener host = getParentFragment() instanceof DateRangeListener
                ? (DateRangeListener) getParentFragment()
                : getActivity() instanceof DateRangeListener ? (DateRangeListener) getActivity() : null;
        if (host == null) {
            return;
        }
        final DateRange range = host.getDateRange();
        if (range != null) {
            setRange(range.minDate, range.maxDate);
            setDates(range.departure, range.arrival, false, getContext());
        }
        host.onDateFragmentReady();
    }

    @Override
    protected boolean isWithTime() {
        return true;
    }

    @Override
    protected int getStartTitle() {
        return R.string.Departing;
    }

    @Override
    protected int getEndTitle() {
        return R.string.Arriving;
    }
}
