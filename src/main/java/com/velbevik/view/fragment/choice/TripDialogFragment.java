/*
 * Full-screen dialog showing trip detail for one subject and POI. showTrip replaces any dialog
 * under the same tag and stores both ids in the arguments. onViewCreated passes those arguments
 * unchanged to an embedded TripDetailFragment.
 */
package com.velbevik.view.fragment.choice;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.view.fragment.base.BaseDialogFragment;
import com.velbevik.view.fragment.browser.TripDetailFragment;
import com.runawaytrips.guides.alicante.R;

public class TripDialogFragment extends BaseDialogFragment {

    public static TripDialogFragment showTrip(FragmentManager fragmentManager, int subject, int poi) {
        // Removing the existing dialog first leaves at most one dialog under this tag after
        // repeated calls.
        dismissExisting(fragmentManager, TripDialogFragment.class.getName());
        TripDialogFragment selectionDialogFragment = new TripDialogFragment();
        selectionDialogFragment.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle bundle = new Bundle();
        bundle.putInt("SUBJECT_ID_MTRIP_1", subject);
        bundle.putInt("ID_M_POI_KEY", poi);
        selectionDialogFragment.setArguments(bundle);
        selectionDialogFragment.show(fragmentManager, TripDialogFragment.class.getName());
        return selectionDialogFragment;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.trip_dialog, viewGroup, false);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        FragmentManager fragmentManager = getChildFragmentManager();
        TripDetailFragment tripDetailFragment = (TripDetailFragment) fragmentManager.findFragmentByTag(
                TripDetailFragment.class.toString());
        // A child is created only when none exists under its tag, so a child restored by the
        // fragment manager is not duplicated.
        if (tripDetailFragment == null) {
            FragmentTransaction beginTransaction = fragmentManager.beginTransaction();
            TripDetailFragment fragment = new TripDetailFragment();
            fragment.setArguments(getArguments());
            beginTransaction.add(R.id.fragment_container_trip, fragment, TripDetailFragment.class.toString());
            beginTransaction.commit();
        }
    }
}
