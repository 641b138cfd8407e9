/*
 * Keeps the request code and starting time in the arguments; onCreateDialog rebuilds the picker
 * from them, with a 12- or 24-hour clock as the device is set, and its listener forwards the pick.
 */
package com.velbevik.view.fragment.base;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

/**
 * Time picker; the picked hour and minute go to the host's TimePickerCallback (parent fragment
 * first, then the activity) with the request code.
 */
public class TimePickerFragment extends BaseDialogFragment {

    public interface TimePickerCallback {
        /**
         * The returned boolean is not used by this dialog.
         */
        boolean onTimeSet(int hour, int minute, int requestCode);
    }

    /**
     * hour is 0 to 23, as TimePickerDialog takes it, whatever clock style is shown.
     */
    public static void show(int requestCode, int hour, int minute, FragmentManager fragmentManager) {
        if (fragmentManager == null || fragmentManager.isStateSaved()) {
            return;
        }
        dismissExisting(fragmentManager, TimePickerFragment.class.toString());
        Bundle args = new Bundle();
        args.putInt("facebook-session", requestCode);
        args.putInt("hour", hour);
        args.putInt("minute", minute);
        TimePickerFragment dialog = new TimePickerFragment();
        dialog.setArguments(args);
        dialog.show(fragmentManager, TimePickerFragment.class.toString());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        // -1 when the arguments lack the key.
        final int requestCode = args.getInt("facebook-session", -1);
        // The hour reported here is also 0 to 23; the parent fragment wins over the activity, and
        // with neither the pick is dropped.
        return new TimePickerDialog(requireContext(), (view, hour, minute) -> {
            if (getParentFragment() instanceof TimePickerCallback) {
                ((TimePickerCallback) getParentFragment()).onTimeSet(hour, minute, requestCode);
            } else if (getActivity() instanceof TimePickerCallback) {
                ((TimePickerCallback) getActivity()).onTimeSet(hour, minute, requestCode);
            }
        }, args.getInt("hour"), args.getInt("minute"), DateFormat.is24HourFormat(requireContext()));
    }
}
