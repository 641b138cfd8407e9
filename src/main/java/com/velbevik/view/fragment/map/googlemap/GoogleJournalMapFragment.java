/*
 * Shows journal entries on a Google map. The background load builds the base markers through
 * buildMarkers and adds one marker per media entry, packing its details into a comma-separated
 * snippet. onDataLoaded adds the markers and keeps their bounds, or centres the camera on the
 * selected guide when there are none. Marker taps keep Google's default handling, and the info
 * window adapter parses the snippet to choose a picture balloon or a standard balloon.
 * JournalMapReadyListener wires the map, then findMapFragment fills the place and picture counters
 * and schedules the load through JournalRefreshTask.
 */
package com.velbevik.view.fragment.map.googlemap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.database.PictureStore;
import com.velbevik.guide.Journal;
import com.velbevik.guide.JournalQueries;
import com.velbevik.location2.TripLocation;
import com.velbevik.map.google.GoogleMtripMap;
import com.velbevik.osm.bounds.RegionBounds;
import com.velbevik.osm.views.marker.MarkerViewFactory;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.FontUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.Strings;
import com.velbevik.view.component.RatingTextView;
import com.velbevik.view.fragment.map.BaseMapFragment;
import com.runawaytrips.guides.alicante.R;

import java.util.ArrayList;
import java.util.List;

public class GoogleJournalMapFragment extends MarkerMapFragment {
    /**
     * Counters in the top banner. They are set in setupViewsFromView, nulled in onDestroy, and
     * only filled while both are present.
     */
    private TextView placeCountView, pictureCountView;
    /**
     * Bounds of the loaded markers. This stays null when no markers were found, and zoomToData
     * then does nothing.
     */
    private LatLngBounds.Builder boundsBuilder = null;
    private boolean isSinglePlace;

    @Override
    public final BaseMapFragment.MapAsyncTask createLoadTask(final RegionBounds regionBounds, final boolean forceRefresh, final boolean showButton, final boolean getLayoutId, final boolean screenName) {
        return null;
    }

    /**
     * Besides the base views, looks up both counters and makes the journal banner visible.
     */
    @Override
    public final void setupViewsFromView(final View view) {
        super.setupViewsFromView(view);
        placeCountView = (TextView) view.findViewById(R.id.numberOfPlaceTV);
        pictureCountView = (TextView) view.findViewById(R.id.numberOfPictureTV);
        view.findViewById(R.id.topBannerJounralLL).setVisibility(View.VISIBLE);
    }

    /**
     * Attaches the custom info window adapter after the base setup. This is skipped while the map
     * view or GoogleMap is missing.
     */
    @Override
    public final void setupMap() {
        super.setupMap();
        if (mapView == null) {
            return;
        }
        final GoogleMap googleMap = ((GoogleMtripMap) mapView).googleMap;
        if (googleMap == null) {
            return;
        }
        googleMap.setInfoWindowAdapter(createInfoWindowAdapter());
    }

    /**
     * Called from onContentShown and from JournalMapReadyListener, so each call refreshes the
     * counters and schedules another delayed load. Index 0 of Journal.countEntryTypes goes to the
     * place counter and index 1 to the picture counter.
     */
    public final void findMapFragment() {
        if (placeCountView != null && pictureCountView != null) {
            final int[] countEntryTypes = Journal.countEntryTypes(DatabaseHelper.getInstance(getContext()));
            final Context context = placeCountView.getContext();
            placeCountView.setText(Strings.format(context, "%d", countEntryTypes[0]));
            pictureCountView.setText(Strings.format(context, "%d", countEntryTypes[1]));
        }
        new Handler().postDelayed(new JournalRefreshTask(this), 1000L);
    }

    @Override
    public final void onContentShown() {
        this.findMapFragment();
    }

    @Override
    protected final boolean isClusteringEnabled() {
        return false;
    }

    @Override
    public final int getLayoutId() {
        return R.layout.map_view_google;
    }

    @Override
    public final String getScreenName() {
        return "Map-G-Journal";
    }

    @Override
    public final boolean isTripMapEnabled() {
        return true;
    }

    @Override
    protected final GoogleMap.InfoWindowAdapter createInfoWindowAdapter() {
        return new GoogleMap.InfoWindowAdapter() {
            // Each balloon view is inflated on first use and then reused for every marker this
            // adapter shows.
            View pictureBalloonView;
            View balloonView;

            @Override
            public final View getInfoWindow(final Marker marker) {
                try {
                    // Snippet fields as built in loadDataInBackground are: 0 uniqueKey, 1 rating,
                    // 2 sourceType, 3 flags, 4 status, 5 tripId, 6 imagePath, 7 categoryId, 8
                    // mediaPath. For example, "k,4.0,900002,..." selects the picture balloon. Any
                    // parse or index failure ends in the catch, which returns null.
                    final String[] split = marker.getSnippet().split(",");
                    final int entryType = StringUtils.toInt(split[2]);
                    // A null return makes the Google map ask getInfoContents, which also returns
                    // null, so the default info window is used.
                    if (entryType <= 0) {
                        return null;
                    }
                    // Type 900002 shows the picture loaded from field 6.
                    if (entryType == 900002) {
                        if (this.pictureBalloonView == null) {
                            this.pictureBalloonView = GoogleJournalMapFragment.this.getActivity().getLayoutInflater().inflate(R.layout.custom_balloon_overlay_sk_picture, null);
                        }
                        ((ImageView) this.pictureBalloonView.findViewById(R.id.pictureIV)).setBackground(new BitmapDrawable(GoogleJournalMapFragment.this.getResources(), PictureStore.loadPicture(split[6], GoogleJournalMapFragment.this.getContext())));
                        return this.pictureBalloonView;
                    }
                    if (this.balloonView == null) {
                        this.balloonView = GoogleJournalMapFragment.this.getActivity().getLayoutInflater().inflate(R.layout.custom_balloon_overlay_osm, null);
                    }
                    // Other types use field 3 as the background colour, field 4 as the icon text,
                    // field 1 as the rating, and the marker title.
                    this.balloonView.findViewById(R.id.iconSubject1BkgLL).setBackgroundColor(Integer.valueOf(split[3]));
                    final TextView textView = (TextView) this.balloonView.findViewById(R.id.iconSubject1ITV);
                    textView.setTypeface(FontUtils.getBalloonTypeface(GoogleJournalMapFragment.this.getContext()));
                    textView.setText(split[4]);
                    ((TextView) this.balloonView.findViewById(R.id.balloon_item_title)).setText(marker.getTitle());
                    ((RatingTextView) this.balloonView.findViewById(R.id.poiRatingBarRB)).setRating(Float.valueOf(split[1]));
                    return this.balloonView;
                } catch (Exception ex) {
                    return null;
                }
            }

            @Override
            public final View getInfoContents(final Marker marker) {
                return null;
            }
        };
    }

    /**
     * Removes every marker from the map when a load fails.
     */
    @Override
    protected final void onLoadFailed() {
        if (mapView != null && ((GoogleMtripMap) mapView).googleMap != null) {
            ((GoogleMtripMap) mapView).googleMap.clear();
        }
    }

    /**
     * Passes the FontUtils.getTypeface font only for type 900002 or types of 0 or below; other
     * types get a null typeface.
     */
    @Override
    protected final Bitmap createIcon(final int type, final int color, final String label) {
        return MarkerMapFragment.drawableToBitmap(MarkerViewFactory.createMarker(color, label, (type > 0 && type != 900002) ? null : FontUtils.getTypeface(this.getContext()), this.getContext()));
    }

    @Override
    public final void zoomToData(final int level) {
        if (boundsBuilder == null) return;
        MapMarkerUtils.fitBoundsDefaultZoom(isSinglePlace, boundsBuilder, (GoogleMtripMap) mapView);
    }

    @Override
    protected final void registerMapListener() {
        ((GoogleMtripMap) mapView).addMapReadyCallback(new JournalMapReadyListener(this));
    }

    /**
     * A failure in the media query is logged and the markers from buildMarkers are still returned;
     * only an earlier failure returns null.
     */
    @Override
    protected final Object[] loadDataInBackground() {
        if (isActivityGone()) return null;
        try {
            final ArrayList<MarkerOptions> markers = new ArrayList<>();
            buildMarkers(markers, false, DatabaseHelper.getInstance(getContext()));
            try {
                List<TripLocation> mediaLocations = JournalQueries.queryMediaEntries(DatabaseHelper.getInstance(getContext()));
                for (TripLocation location : mediaLocations) {
                    // Icon from getCachedIcon, keyed by the entry's source type, flags and status,
                    // with an empty label.
                    BitmapDescriptor bitmap = getCachedIcon(location.sourceType, location.flags, location.status, "");
                    // 4f is concatenated as "4.0", which the info window reads back as the rating.
                    // Anchor (0.5, 1.0) places the info window at the bottom centre of the icon.
                    MarkerOptions marker = new MarkerOptions().position(location.j()).icon(bitmap)
                            .snippet(location.uniqueKey + "," + 4f + "," + location.sourceType + "," + location.flags + "," + location.status + "," + location.tripId + "," + location.imagePath + "," + location.categoryId + "," + location.mediaPath)
                            .title(location.address).infoWindowAnchor(0.5f, 1.0f);
                    markers.add(marker);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex, false);
            }

            // One-element array; onDataLoaded reads index 0.
            return new Object[]{markers};
        } catch (Exception ex2) {
            ErrorLogger.log(ex2, false);
            return null;
        }
    }

    @Override
    protected final void onDataLoaded(final Object[] array) {
        if (isActivityGone() || array == null || mapView == null) {
            return;
        }
        final ArrayList markers = (ArrayList) array[0];
        try {
            // With markers present, their bounds are kept for zoomToData and the method ends.
            // Otherwise the camera moves to the selected guide's centre at its minZoom.
            if (!markers.isEmpty()) {
                boundsBuilder = MapMarkerUtils.addMarkersAndBounds((List<MarkerOptions>) markers, (GoogleMtripMap) mapView);
                isSinglePlace = markers.size() == 1;
                return;
            }
            final RegionBounds loadSelectedGuide = RegionBounds.loadSelectedGuide(DatabaseHelper.getInstance(this.getContext()));
            // With no selected guide or no centre, the camera stays where it is.
            if (loadSelectedGuide == null) {
                return;
            }
            final org.mapsforge.a.a.a_2 center = loadSelectedGuide.getCenter();
            if (center == null) {
                return;
            }
            ((GoogleMtripMap) mapView).moveCamera(CameraUpdateFactory.newLatLngZoom(center.j(), loadSelectedGuide.minZoom));
        } catch (Exception ex) {
            ErrorLogger.log(ex, false);
        }
    }

    @Override
    public final boolean isInsideBoundaries(final int poiType) {
        return true;
    }

    /**
     * Resets the anchor and returns false, so Google's default handling still moves the camera and
     * opens the info window built by the adapter.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        marker.setInfoWindowAnchor(0.5f, 1f);
        return false;
    }

    /**
     * With the counters nulled, later findMapFragment calls skip the count update but still
     * schedule a load.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        pictureCountView = null;
        placeCountView = null;
    }
}
