/*
 * Shows a calendar inside a dialog and lets the user swap the visits of the trip's current day
 * with the day picked in the calendar. The switch button passes both day numbers to a
 * SwitchDayTask, which swaps them in the database, sends the result and closes the dialog. Picking
 * a year stores the selected day as the current day in a cancellable background save. The tripData
 * and calendar fields are shared with those tasks and cleared in onDestroy.
 */
package com.velbevik.view.trip.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.Trip;
import com.velbevik.view.component.calendar.CalendarFragment;
import com.velbevik.view.deeplink.CalendarHost;
import com.velbevik.view.fragment.base.BaseDialogFragment;
import com.runawaytrips.guides.alicante.R;

import java.util.concurrent.Future;

public class SwitchDayDialog extends BaseDialogFragment implements CalendarHost.Listener {

	Trip tripData;

	/**
	 * Only the day save started from onYearSelected is tracked here; the switch task is not.
	 */
	private Future<?> pendingTask = null;
	CalendarFragment calendar;

	public static void show(FragmentManager fragmentManager) {
		removeDialogs(fragmentManager);

		SwitchDayDialog d = new SwitchDayDialog();
		d.setStyle(BaseDialogFragment.STYLE_NO_TITLE, R.style.DialogStyle);
		Bundle bundle = new Bundle();
		bundle.putInt("facebook-session", 1048);
		d.setArguments(bundle);

		d.show(fragmentManager, SwitchDayDialog.class.toString());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.trip_activity_switch_day_dialog, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		final FragmentManager fm = getChildFragmentManager();
		// After recreation the child manager already holds the calendar under this tag, so it is
		// reused instead of a second one being added.
		Fragment cal = fm.findFragmentByTag("date_container");
		if (cal == null) {
			calendar = new CalendarFragment();
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(R.id.dateContainer, calendar, "date_container");
			ft.commit();
		} else {
			this.calendar = (CalendarFragment) cal;
		}

		// Loaded on the main thread every time the view is created.
		tripData = Trip.getCurrent(DatabaseHelper.getInstance(getContext()));

		view.findViewById(R.id.switchDayBtn).setOnClickListener(v -> {
			// Both days are read at tap time, so the task uses the values on screen at that
			// moment.
			int currentDay = tripData.currentDay;
			int targetDay = calendar.getSelectedDay();
			TaskRunner.runAsync(new SwitchDayTask(this, currentDay, targetDay));
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		tripData = null;
		calendar = null;
        // Cancelling here keeps a pending day save from running after the dialog is gone.
        this.pendingTask = TaskRunner.cancel(pendingTask);
	}

	@Override
	public final void onSelectionCleared() {
		//
	}

	@Override
	public final void onYearSelected(int year) {
		// Ignored until the calendar has a picker with a chosen date.
		if (tripData == null || calendar == null || calendar.dayPicker == null || calendar.dayPicker.selectedDate == null)
			return;

		tripData.currentDay = calendar.getSelectedDay();

        // A newer selection cancels the previous save, so only the latest day is written.
        this.pendingTask = TaskRunner.cancel(pendingTask);
        this.pendingTask = TaskRunner.submit(new BackgroundTask() {
            @Override
            public final Object compute() throws Exception {
                // Checked again inside the task because onDestroy may have cleared it meanwhile.
                final Trip trip = tripData;
                if (trip != null) {
                    Trip.setDayNumber(DatabaseHelper.getInstance(getContext()),
                            trip.currentDay,
                            trip.pk,
                            trip.shareId);
                }
                return null;
            }
        });
	}

	@Override
	public final void onMonthSelected(int month) {

	}

	@Override
	public final void onDaySelected(int day) {

	}
}
