/*
 * Loads the main voyage's date pair from the database and turns it into the date field's bounds
 * and initial value on FlightSearchFragment.
 */
package com.velbevik.view.fragment.flight;

import com.velbevik.async.BackgroundTask;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.VoyageQueries;

import java.util.Calendar;
import java.util.Date;

final class DepartureDateTask extends BackgroundTask<Date[]>
{
    final FlightSearchFragment fragment;

    DepartureDateTask(FlightSearchFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public Date[] compute() throws Exception
    {
        return VoyageQueries.getMainVoyageDetails(false, false,
            DatabaseHelper.getInstance(fragment.getContext())).dates;
    }

    @Override
    public void onResult(final Date[] result)
    {
        if (fragment.isActivityGone())
        {
            return;
        }
        // -1 stands for no bound when the matching date is missing.
        fragment.minDateMillis = -1;
        fragment.maxDateMillis = -1;

        if (result[0] != null)
        {
            // The minimum is never earlier than now.
            fragment.minDateMillis = Math.max(Calendar.getInstance().getTimeInMillis(), result[0].getTime());
        }
        if (result[1] != null)
        {
            fragment.maxDateMillis = result[1].getTime();
        }
        // Shows today unless the voyage start is itself the minimum. A start three days ago gives
        // min = now, which differs, so today is shown; a start next week is kept.
        if (result[0] == null || fragment.minDateMillis != result[0].getTime())
        {
            result[0] = new Date();
        }

        fragment.dateText.setText(fragment.dateFormat.format(result[0]));
        fragment.dateText.setTag(result[0].getTime());
    }
}
