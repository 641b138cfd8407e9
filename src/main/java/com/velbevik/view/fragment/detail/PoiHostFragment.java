/*
 * Hosts a PoiTripFragment inside a dialog. It inflates the shared poi_dialog layout and, on first
 * creation only, adds the child to fragment_container with this dialog's own arguments. The state
 * callbacks only delegate to the base class.
 */
package com.velbevik.view.fragment.detail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;

import com.velbevik.view.fragment.base.BaseDialogFragment;
import com.runawaytrips.guides.alicante.R;

public class PoiHostFragment extends BaseDialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.poi_dialog, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This step is skipped on restore, because the child manager brings the trip fragment back
        // by itself.
        if (savedInstanceState != null) {
            return;
        }
        final FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        PoiTripFragment listFragment = new PoiTripFragment();
        listFragment.setArguments(getArguments());
        ft.add(R.id.fragment_container, listFragment);
        ft.commit();
    }

    @Override
    public void onViewStateRestored(Bundle bundle) {
        super.onViewStateRestored(bundle);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }
}
