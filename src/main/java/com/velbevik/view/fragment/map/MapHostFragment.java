/*
 * Base for fragments that host a map child of type T. The view is inflated from getLayoutId,
 * setupViews runs, and then createMapFragment supplies the map, which is kept in map until
 * onDestroyView clears it. Keys for title, message and current position combine a prefix, the name
 * of getActivityClass and AppSession.guideId, so subclasses returning the same class share keys.
 * Refresh and GPS events reach map only while it is set.
 */
package com.velbevik.view.fragment.map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velbevik.tools.AppSession;
import com.velbevik.tools.Tracer;
import com.velbevik.view.KeyProvider;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.WaitingGPSFragment;
import com.velbevik.view.fragment.base.FragmentHelper;
import com.runawaytrips.guides.alicante.R;

/**
 * Hosts a map fragment and forwards basic map events to it. Subclasses
 * create the map fragment in createMapFragment.
 *
 * @param <T> type of the hosted map fragment
 */
public abstract class MapHostFragment<T extends BaseMapFragment> extends BaseMtripFragment
        implements WaitingGPSFragment.GpsCallback, FragmentHelper.Callback, KeyProvider {

    /**
     * implementations
     */
    @Override
    public String getTitle() {
        final String mapKey = getActivityClass().getName();
        AppSession.init(getContext());
        // With the default getActivityClass the key is KY_CURRENT_SUBJECT_, the fragment's own
        // class name, an underscore and the suffix; AppSession.init runs first each time, so
        // keySuffix is read after initialization.
        return "KY_CURRENT_SUBJECT_" + mapKey + "_" + AppSession.guideId;
    }


    public String getMessageKey() {
        final String mapKey = getActivityClass().getName();
        AppSession.init(getContext());
        return "mess_" + mapKey + "_" + AppSession.guideId;
    }


    @Override
    public String getMunicipalityKey() {
        return null;
    }

    @Override
    public String getCategoryKey() {
        return null;
    }

    @Override
    public String getCurrentPositionKey() {
        final String mapKey = getActivityClass().getName();
        AppSession.init(getContext());
        return "CURRENT_POSITION_POI_" + mapKey + "_" + AppSession.guideId;
    }

    /**
     * lifecycle
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getClass().getName();
        new Tracer();
        final View v = inflater.inflate(getLayoutId(), container, false);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getClass().getName();
        new Tracer();

        // basic initializations
        setupViews();
        // setupViews runs before the map exists, so listeners it installs must not touch map while
        // they are being wired.
        map = createMapFragment();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing map turns later refresh and GPS calls into no-ops instead of reaching a map
        // whose view is gone.
        map = null;
    }

    /**
     * helpers
     */
    public Class getActivityClass() {
        // Defaults to the fragment's own class; subclasses override it to share keys with an
        // activity.
        return this.getClass();
    }

    protected final void setupDisplayOptionButton() {
        final View view = getView();
        // map option
        view.findViewById(R.id.displayOptionMapBtn).setOnClickListener(
                new DisplayOptionClickListener(this));
    }

    static void showDisplayOptions(MapHostFragment fragment) {
        // Takes the fragment explicitly, so it can be called from a listener without an instance
        // method; the dialog goes to that fragment's child manager.
        FragmentHelper.showDisplayOptions(fragment.getChildFragmentManager());
    }

    /**
     * map impl
     */
    protected T map;

    @Override
    public void refreshMap() {
        // Skips the refresh both when the activity is gone and when no map has been created yet.
        if (isActivityGone() || map == null) {
            return;
        }
        map.onMapStateChanged(false, true, false, false);
    }

    @Override
    public void refreshMapIfNeeded(boolean refreshTripsLocations) {
        if (isActivityGone() || map == null) {
            return;
        }
        map.onMapStateChanged(false, true, false, refreshTripsLocations);
    }

    @Override
    public final void onGpsStatusChanged(int status) {
        if (map != null) {
            map.onGpsStatusChanged(status);
        }
    }

    /**
     * A request a child screen or dialog makes of the map (requestCode, the fragment that asks and
     * its data); subclasses handle their own codes and pass the rest on.
     */
    public void onMapRequest(int requestCode, String srcFrag, Object args) {
    }

    /**
     * A result for the map; subclasses handle their own codes and pass the rest on.
     */
    public void onMapResult(int resultCode) {
    }

    protected abstract void setupViews();

    protected abstract T createMapFragment();

    protected abstract int getLayoutId();
}
