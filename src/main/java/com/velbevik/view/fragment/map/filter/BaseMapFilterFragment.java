/*
 * Shared base for map fragments with a filter bar, drawn on an SKMapSurfaceViewIMap.
 * setupBalloonLayout calls populateFilters, which loads the filter list in the background and adds
 * one card per filter, each card given a MapFilterCallback bound to this fragment. A selected
 * filter reaches FilterSelectTask through MapFilterCallback; it stores the selection and then
 * calls onMapStateChanged. That method reloads content for the bounding box of the region now on
 * screen, and showPoiMarker puts a single POI marker on the map.
 */
package com.velbevik.view.fragment.map.filter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.dao.model.item.CardItem;
import com.velbevik.guide.FilterRepository;
import com.velbevik.guide.MapPoi;
import com.velbevik.map.SKMapSurfaceViewIMap;
import com.velbevik.osm.bounds.RegionBounds;
import com.velbevik.osm.views.marker.MarkerViewFactory;
import com.velbevik.tools.FontUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.map.CardSelectListener;
import com.velbevik.view.fragment.map.GalleryHelper;
import com.velbevik.view.fragment.map.MapFilterListener;
import com.velbevik.view.map.AbstractMapFragment;
import com.runawaytrips.guides.alicante.R;
import com.skobbler.ngx.map.SKCoordinateRegion;
import com.skobbler.ngx.map.SKMapSurfaceView;

import java.util.ArrayList;

public abstract class BaseMapFilterFragment
extends AbstractMapFragment<SKMapSurfaceViewIMap> {
    protected int accentColor;
    protected View balloonMainLayout;

    /**
     * Loading runs in compute and the views are built in onResult. No rows are added when the
     * fragment is null, its activity is gone, or the list is null or empty. New rows go after any
     * children viewGroup already has.
     */
    public static void populateFilters(final ViewGroup viewGroup, final MapFilterListener mapFilterListener, final BaseMtripFragment baseMtripFragment) {
        TaskRunner.execute(new BackgroundTask(){

            @Override
            public final Object compute() throws Exception {
                return FilterRepository.loadFilters(DatabaseHelper.getInstance(viewGroup.getContext()));
            }

            @Override
            public final void onResult(Object object) {
                ArrayList list = (ArrayList)object;
                if (baseMtripFragment != null && !baseMtripFragment.isActivityGone() && list != null && !list.isEmpty()) {
                    Context context = viewGroup.getContext();
                    for (CardItem filter : (ArrayList<CardItem>)list) {
                        // Inflating with a null root means the row's own layout_ attributes are
                        // not applied, so addView falls back to default layout params.
                        View view = LayoutInflater.from(context).inflate(R.layout.map_view_google_travel_safety_filter_row, null);
                        CardView cardView = (CardView)view.findViewById(R.id.parentCardView);
                        cardView.setTag(filter);
                        // Cards are styled from filter.selected, and the label is the capitalised
                        // text FilterRepository gives for filter.type.
                        GalleryHelper.applyCardStyle(filter, filter.selected, StringUtils.capitalize(FilterRepository.getLabel(filter.type, context)), (TextView)view.findViewById(R.id.contentTV), cardView, context);
                        cardView.setOnClickListener(new CardSelectListener(viewGroup, filter, mapFilterListener));
                        viewGroup.addView(view);
                    }
                }
            }

        });
    }

    @Override
    public final void hideBalloonLayout() {
        if (this.balloonLayout != null) {
            this.balloonLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onPanStarted() {
        // accentColor keeps the int default of 0 until the first pan starts, and it is read again
        // from resources at every pan.
        this.accentColor = ContextCompat.getColor(this.getContext(), R.color.mainColor);
    }

    @Override
    public final void setupBalloonLayout(View view) {
        super.setupBalloonLayout(view);
        // This lookup searches the fragment's root view rather than the passed view, so getView()
        // must already be non-null here.
        this.balloonMainLayout = this.getView().findViewById(R.id.balloonMainLayout);
        BaseMapFilterFragment.populateFilters((ViewGroup)view.findViewById(R.id.filterContentLL), new MapFilterCallback(this), this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.balloonMainLayout = null;
    }

    @Override
    public void onMapRegionChangeEnded(SKCoordinateRegion sKCoordinateRegion) {
    }

    @Override
    public final void onMapSetup() {
    }

    /**
     * The map keeps one annotation for the POI, with selected set to true. A second copy with
     * selected set to false is only kept in highlightAnnotation. Any annotation already using
     * poiId is removed first so the id is not added twice. Both copies take their colour from the
     * POI's score.
     */
    protected final void showPoiMarker(MapPoi mapPoi) {
        this.clearAnnotations();
        this.mapView.removeAnnotation(mapPoi.poiId);
        Context context = this.getContext();
        Typeface typeface = FontUtils.getDefaultTypeface();
        this.highlightAnnotation = ViewUtils.createAnnotation(mapPoi.poiId, mapPoi.getLatitude(), mapPoi.getLongitude(), false, MarkerViewFactory.scoreColor(mapPoi.score), mapPoi.title, context, typeface);
        this.mapView.addAnnotation(ViewUtils.createAnnotation(mapPoi.poiId, mapPoi.getLatitude(), mapPoi.getLongitude(), true, MarkerViewFactory.scoreColor(mapPoi.score), mapPoi.title, context, typeface));
    }

    @Override
    public final void reload() {
        // Null bounds with force true let loadRegion decide the area.
        this.loadRegion(null, true, false, null, false, false);
    }

    @Override
    public final void onMapStateChanged(boolean force, boolean clearExisting, boolean quiet, boolean animate) {
        // Nothing loads while the map view, its surface or the activity is missing.
        if (this.mapView == null || this.isActivityGone()) {
            return;
        }
        SKMapSurfaceView sKMapSurfaceView = this.mapView.getMapSurfaceView();
        if (sKMapSurfaceView == null) {
            return;
        }
        // When clearExisting is set, both the annotations this fragment tracks and everything on
        // the surface are removed before the reload.
        if (clearExisting) {
            this.clearAnnotations();
            sKMapSurfaceView.deleteAllAnnotationsAndCustomPOIs();
        }
        this.loadRegion(new RegionBounds(sKMapSurfaceView.getBoundingBoxForRegion(sKMapSurfaceView.getCurrentMapRegion())), force, quiet, null, false, animate);
    }

}
