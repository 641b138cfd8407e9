/*
 * showDatePicker stores the options as arguments and shows the dialog, replacing any open one.
 * onCreateDialog builds a DatePickerDialog from those arguments, starting at the given date or at
 * now. When a date is picked, one shared Calendar is updated and either reported at once or passed
 * to pickTime. pickTime opens a TimePickerDialog on that same Calendar and reports the combined
 * time. Listeners are looked up on the parent fragment first, then on the activity; if neither
 * implements DateChangeListener, nothing is reported.
 */
package com.velbevik.view.fragment.base;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import com.runawaytrips.guides.alicante.R;

import java.util.Calendar;

/**
 * Date picker, optionally followed by a time picker. The picked time in milliseconds goes to the
 * host's DateChangeListener (parent fragment first, then the activity); with allowClear a Clear
 * button reports -1.
 */
public class DateDialogs extends BaseDialogFragment {

    public interface DateChangeListener {
        void onDateChanged(long date, boolean withTime);
    }

    /**
     * A date of -1 or less opens at today; bounds of -1 or less leave that side open.
     */
    public static void showDatePicker(boolean withTime, long date, boolean bounded, long minDate, long maxDate,
                                      boolean allowClear, FragmentManager fragmentManager) {
        // Shows nothing when there is no manager or its state is already saved, since showing a
        // fragment after state is saved throws.
        if (fragmentManager == null || fragmentManager.isStateSaved()) {
            return;
        }
        dismissExisting(fragmentManager, DateDialogs.class.toString());
        Bundle args = new Bundle();
        args.putBoolean("with_time", withTime);
        args.putLong("date", date);
        // Unbounded calls store -1. onCreateDialog applies only values above 0, so -1 means no
        // limit.
        args.putLong("min_date", bounded ? minDate : -1);
        args.putLong("max_date", bounded ? maxDate : -1);
        args.putBoolean("allow_clear", allowClear);
        DateDialogs dialog = new DateDialogs();
        dialog.setArguments(args);
        dialog.show(fragmentManager, DateDialogs.class.toString());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        final boolean withTime = args.getBoolean("with_time");
        final Calendar calendar = Calendar.getInstance();
        long date = args.getLong("date", -1);
        // Only positive values are applied, so -1 and 0 both open at the current date and time.
        if (date > 0) {
            calendar.setTimeInMillis(date);
        }
        DatePickerDialog dialog = new DatePickerDialog(requireContext(), (view, year, month, day) -> {
            // Only the year, month and day change. The hour and minute stay those of the starting
            // date, or of now, and the time picker opens at them.
            calendar.set(year, month, day);
            if (withTime) {
                pickTime(calendar);
            } else {
                report(calendar.getTimeInMillis(), false);
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        long minDate = args.getLong("min_date", -1);
        long maxDate = args.getLong("max_date", -1);
        if (minDate > 0) {
            dialog.getDatePicker().setMinDate(minDate);
        }
        if (maxDate > 0) {
            dialog.getDatePicker().setMaxDate(maxDate);
        }
        if (args.getBoolean("allow_clear")) {
            // Clear reports -1 with the dialog's withTime flag, so the host receives -1 instead of
            // a time.
            dialog.setButton(Dialog.BUTTON_NEUTRAL, getString(R.string.Clear), (d, which) -> report(-1, withTime));
        }
        return dialog;
    }

    private void pickTime(final Calendar calendar) {
        // Looked up once, when the time picker opens. If neither host implements
        // DateChangeListener, the picked time is dropped.
        final DateChangeListener listener = getParentFragment() instanceof DateChangeListener
                ? (DateChangeListener) getParentFragment()
                : getActivity() instanceof DateChangeListener ? (DateChangeListener) getActivity() : null;
        // Shown directly, not through the fragment manager.
        new TimePickerDialog(requireContext(), (view, hour, minute) -> {
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            if (listener != null) {
                listener.onDateChanged(calendar.getTimeInMillis(), true);
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(requireContext())).show();
    }

    private void report(long date, boolean withTime) {
        // The parent fragment wins over the activity; with neither, the value is dropped.
        if (getParentFragment() instanceof DateChangeListener) {
            ((DateChangeListener) getParentFragment()).onDateChanged(date, withTime);
        } else if (getActivity() instanceof DateChangeListener) {
            ((DateChangeListener) getActivity()).onDateChanged(date, withTime);
        }
    }
}
