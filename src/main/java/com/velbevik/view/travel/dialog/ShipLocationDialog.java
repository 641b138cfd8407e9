/*
 * Shows a dialog whose whole inflated layout, when tapped, starts a task with request id 304; when
 * a location result arrives for that same id, a follow-up dialog for that request is shown through
 * this dialog's child fragment manager. The class name is used as the fragment tag for both
 * dismissExisting and show.
 */
package com.velbevik.view.travel.dialog;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import com.velbevik.offline.dialog.FragmentDialogHelper;
import com.velbevik.view.fragment.base.BaseDialogFragment;
import com.runawaytrips.guides.alicante.R;

public class ShipLocationDialog extends BaseDialogFragment {
    public static void showDialog(FragmentManager fm) {
        // The same tag is passed here and to show below, so a copy added earlier by this method is
        // looked up under the tag it was shown with.
        BaseDialogFragment.dismissExisting(fm, ShipLocationDialog.class.getName());
        ShipLocationDialog dialog = new ShipLocationDialog();
        dialog.show(fm, ShipLocationDialog.class.getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.remenber_ship_location_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The listener sits on the root view returned by onCreateView, so the whole layout acts as
        // the trigger.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTaskInternal(304, true, true, true);
            }
        });
    }

    @Override
    public final void onLocationFound(final int id, Location location) {
        super.onLocationFound(id, location);
        // Results for other ids still pass through the superclass call above but trigger nothing
        // else here.
        if (id == 304) {
            FragmentDialogHelper.showForRequest(id, getChildFragmentManager(), getContext());
        }
    }
}
