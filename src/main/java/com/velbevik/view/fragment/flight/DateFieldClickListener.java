/*
 * Opens the date picker from the date field, seeded with the field's current date and bounded by
 * the fragment's minimum and maximum millis.
 */
package com.velbevik.view.fragment.flight;

import android.view.View;

import com.velbevik.Navigator;

final class DateFieldClickListener implements View.OnClickListener {
    private final FlightSearchFragment fragment;

    public DateFieldClickListener(FlightSearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(final View v) {
        // The date tag must already hold a Long from DepartureDateTask or onDateChanged; unboxing
        // a null tag throws.
        Navigator.showDatePicker(false,
                (long) fragment.dateText.getTag(),
                true,
                fragment.minDateMillis,
                fragment.maxDateMillis,
                false,
                fragment.getChildFragmentManager());
    }

}
