/*
 * Hosts a filter button inflated from filter_btn and hands tile selection and activity results to
 * a CityAreaPresenter, which is created once the view exists. The fragment registers itself as the
 * presenter's FilterHost but only forwards. Selection-change notices and the selection-allowed
 * query go to the parent fragment when it is a FilterHost, otherwise to the activity. When both
 * qualify, the parent wins. Calls that arrive before onViewCreated find no presenter and are
 * ignored.
 */
package com.velbevik.view.component;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velbevik.database.DatabaseHelper;
import com.velbevik.osm.bounds.RegionBounds;
import com.velbevik.tools.AppSettings;
import com.velbevik.view.deeplink.CityAreaPresenter;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.runawaytrips.guides.alicante.R;

public class CityAreaSelectorFragment extends BaseMtripFragment implements CityAreaPresenter.FilterHost {

    /**
     * Null until onViewCreated; every method that uses it checks for null first.
     */
    private CityAreaPresenter controller;


    public final void onPlaceSelected(RegionBounds place) {
        // Ignored before the view exists, for a null place, or once the activity is gone.
        if (controller==null||place==null||isActivityGone()) return;
        controller.selectTile(place.getTile());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (controller==null) return;
        // The result is routed to the parent fragment first, then to the activity; if neither is a
        // FilterHost, it is dropped.
        if (getParentFragment() instanceof CityAreaPresenter.FilterHost){
            controller.handleActivityResult(requestCode, resultCode, data, (CityAreaPresenter.FilterHost) getParentFragment());
        }else if(getActivity() instanceof CityAreaPresenter.FilterHost){
            controller.handleActivityResult(requestCode, resultCode, data, (CityAreaPresenter.FilterHost) getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.filter_btn, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With filtering switched off in the app settings, the button is hidden, but the presenter
        // is still built below.
        if (!AppSettings.getInstance(getContext()).cityAreaEnabled) {
            view.setVisibility(View.GONE);
        }
        // isSelectionAllowed is evaluated once, here, so the host's answer at creation time is
        // what the presenter receives; getView returns the view that onCreateView just produced.
        controller = new CityAreaPresenter(getView(), DatabaseHelper.getInstance(getContext()), isSelectionAllowed(),this);
    }

    @Override
    public final void onSelectionChanged() {
        if (getParentFragment() instanceof CityAreaPresenter.FilterHost){
            ((CityAreaPresenter.FilterHost) getParentFragment()).onSelectionChanged();
        }else if(getActivity() instanceof CityAreaPresenter.FilterHost){
            ((CityAreaPresenter.FilterHost) getActivity()).onSelectionChanged();
        }
    }

    @Override
    public final boolean isSelectionAllowed() {
        if (getParentFragment() instanceof CityAreaPresenter.FilterHost){
           return ((CityAreaPresenter.FilterHost) getParentFragment()).isSelectionAllowed();
        }else if(getActivity() instanceof CityAreaPresenter.FilterHost){
            return  ((CityAreaPresenter.FilterHost) getActivity()).isSelectionAllowed();
        }
        // When neither parent nor activity is a FilterHost, selection is refused.
        return false;
    }

}
