/*
 * Swaps the visits of two days of the current trip in the background and stores the new current
 * day. It then shows a toast, sends the resulting day back as the dialog result and dismisses the
 * dialog.
 */
package com.velbevik.view.trip.dialog;

import com.velbevik.async.BackgroundTask;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.Trip;
import com.velbevik.tools.ToastUtils;
import com.velbevik.view.fragment.base.BaseDialogFragment;
import com.runawaytrips.guides.alicante.R;

final class SwitchDayTask extends BackgroundTask {


    final SwitchDayDialog dialog;
    final int currentDay;
    final int targetDay;

    SwitchDayTask(SwitchDayDialog dialog, int currentDay, int targetDay) {
        this.dialog = dialog;
        this.currentDay = currentDay;
        this.targetDay = targetDay;
    }

    @Override
    public final void onResult(Object result) {
        // Nothing is shown if the dialog became inactive while the swap ran, but the database
        // changes remain.
        if (dialog.isActivityGone())
            return;

        ToastUtils.show( R.string.Your_days_have_been_switched, dialog.getActivity());

        // Repeats the choice made in compute, so the result string matches the stored day: current
        // 3 with target 5 sends "5", and a missing day sends "2".
        BaseDialogFragment.sendResult(dialog, (currentDay > 0 && targetDay > 0 ? targetDay : 2) + "");

        dialog.dismiss();
    }

    @Override
    public final Object compute() throws Exception {
        int currentDay = 0;

        // Example: current 3 and target 5 swap days 3 and 5 and make 5 current. If either is 0 or
        // less, days 1 and 2 are swapped and 2 becomes current.
        if (this.currentDay > 0 && targetDay > 0) {
            Trip.swapVisitDays(this.currentDay, targetDay, DatabaseHelper.getInstance(dialog.getContext()));

            currentDay = targetDay;

        } else {
            Trip.swapVisitDays(1, 2, DatabaseHelper.getInstance(dialog.getContext()));

            currentDay = 2;
        }

        // The trip key and share id come from the trip the dialog loaded in onViewCreated.
        Trip.setDayNumber(DatabaseHelper.getInstance(dialog.getContext()), currentDay, dialog.tripData.pk, dialog.tripData.shareId);

        return null;
    }
}
