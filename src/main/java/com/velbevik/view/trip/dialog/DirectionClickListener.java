/*
 * Handles a tap on the direction row of an ActivityDialogs sheet. While a download service is
 * running it refuses; otherwise it closes the sheet and asks the host for directions to the visit.
 */
package com.velbevik.view.trip.dialog;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.velbevik.dao.services.DownloadService;
import com.velbevik.tools.ToastUtils;
import com.runawaytrips.guides.alicante.R;

final class DirectionClickListener implements View.OnClickListener {

    private final ActivityDialogs owner;

    DirectionClickListener(ActivityDialogs owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {

        final ActivityDialogs owner = this.owner;

        // While the download service runs, only a warning toast appears and the sheet stays open.
        if (DownloadService.isRunning(owner.getContext())) {
            ToastUtils.show(R.string.Downloading_data, owner.getActivity());
            return;
        }

        // Dismissed before the callback, so the host acts with the sheet already closing.
        owner.dismiss();

        final Fragment parentFrag = owner.getParentFragment();
        // The parent fragment takes precedence, and the activity is tried only when the parent is
        // not a listener.
        if (parentFrag instanceof ActivityDialogs.PoiActionsListener) {
            ((ActivityDialogs.PoiActionsListener) parentFrag).onDirections(owner.visitId);
        } else {
            Activity activity = owner.getActivity();
            if (activity instanceof ActivityDialogs.PoiActionsListener) {
                ((ActivityDialogs.PoiActionsListener) activity).onDirections(owner.visitId);
            }
        }
    }
}
