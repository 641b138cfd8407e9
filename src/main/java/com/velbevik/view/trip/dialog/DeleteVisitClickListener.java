/*
 * Asks for confirmation before a visit is deleted, passing the visit id as the confirm dialog's
 * data string, then closes the sheet.
 */
package com.velbevik.view.trip.dialog;

import android.view.View;

import com.velbevik.view.fragment.base.ConfirmDialog;
import com.runawaytrips.guides.alicante.R;

final class DeleteVisitClickListener implements View.OnClickListener {

    private final ActivityDialogs owner;

    DeleteVisitClickListener(ActivityDialogs owner) {
        this.owner = owner;
    }


    @Override
    public final void onClick(View v) {
        final ActivityDialogs owner = this.owner;

        // The confirmation goes on the same fragment manager that holds the sheet, so dismissing
        // the sheet afterwards leaves it showing.
        ConfirmDialog.show(R.string.Do_you_want_to_delete_this_visit_from_your_trip__, owner.getString(R.string.OK), owner.getString(R.string.NO),
                owner.getString(R.string.Do_you_want_to_delete_this_visit_from_your_trip__), owner.visitId + "", true,
                owner.getFragmentManager());
        owner.dismiss();
    }
}
