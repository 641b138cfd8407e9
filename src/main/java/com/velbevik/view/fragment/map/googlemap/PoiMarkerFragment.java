/*
 * Shows one POI, or a picture turned into a POI, as a single marker without clustering.
 * isMapInitialized resolves that POI and the map mode from the fragment arguments, or from the
 * activity intent when there are no arguments. onMapUpdate then adds the POI's marker and moves
 * the camera to it at zoom 17. The info window adapter reads comma-separated snippet fields to
 * fill either a picture balloon or a subject balloon. setupMap starts a load whose steps return
 * nothing and do nothing, and marker taps are consumed.
 */
package com.velbevik.view.fragment.map.googlemap;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.velbevik.database.Database;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.enums.MapMode;
import com.velbevik.guide.Picture;
import com.velbevik.guide.Poi;
import com.velbevik.map.google.GoogleMtripMap;
import com.velbevik.osm.bounds.RegionBounds;
import com.velbevik.osm.views.marker.MarkerViewFactory;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.FontUtils;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.RatingTextView;
import com.velbevik.view.fragment.map.BaseMapFragment.MapAsyncTask;
import com.runawaytrips.guides.alicante.R;

public class PoiMarkerFragment extends MarkerMapFragment {
    /**
     * Resolved in isMapInitialized; when it is null, onMapUpdate draws nothing.
     */
    private Poi poi;
    /**
     * Read in onMapUpdate, where only TRIP_JOURNAL turns on marker animation.
     */
    private MapMode mode;

    @Override
    public boolean isMapInitialized() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            boolean isPicture = arguments.getBoolean("is_picture", false);
            // Without a mode key the LOCATE_POI id is used; -10 is the default POI id.
            mode = MapMode.valueOf(arguments.getInt("com.velbevik.map.mode", MapMode.LOCATE_POI.id));
            int poiId = arguments.getInt("ID_POI_KEY", -10);
            // LOCATE_POI looks the POI up by ID_POI_KEY whether or not is_picture is set.
            // LOCATE_POI_PICTURE with a picture builds the POI from ID_PICTURE. Any other mode
            // with a picture treats ID_POI_KEY as a picture id. For example, LOCATE_POI_PICTURE,
            // is_picture true and ID_PICTURE 42 build the POI from picture 42.
            if ((mode == MapMode.LOCATE_POI) && isPicture) {
                poi = Poi.findById(poiId, DatabaseHelper.getInstance(getContext()));
            } else if ((mode == MapMode.LOCATE_POI_PICTURE) && isPicture) {
                poi = new Poi(Picture.findById(DatabaseHelper.getInstance(getContext()), arguments.getInt("ID_PICTURE", -10)), DatabaseHelper.getInstance(getContext()));
            } else if (isPicture) {
                poi = new Poi(Picture.findById(DatabaseHelper.getInstance(getContext()), poiId), DatabaseHelper.getInstance(getContext()));
            } else {
                poi = Poi.findById(poiId, DatabaseHelper.getInstance(getContext()));
            }
            // Arguments take precedence; when they are present, the intent is never consulted.
            return true;
        }

        // The intent is read with the same selection rules as the arguments.
        Intent intent = getActivity().getIntent();
        boolean isPicture = intent.getBooleanExtra("is_picture", false);
        mode = MapMode.valueOf(intent.getIntExtra("com.velbevik.map.mode", MapMode.LOCATE_POI.id));
        int poiId = intent.getIntExtra("ID_POI_KEY", -10);
        if ((mode == MapMode.LOCATE_POI) && isPicture) {
            poi = Poi.findById(poiId, DatabaseHelper.getInstance(getContext()));
        } else if ((mode == MapMode.LOCATE_POI_PICTURE) && isPicture) {
            poi = new Poi(Picture.findById(DatabaseHelper.getInstance(getContext()), intent.getIntExtra("ID_PICTURE", -10)), DatabaseHelper.getInstance(getContext()));
        } else if (isPicture) {
            poi = new Poi(Picture.findById(DatabaseHelper.getInstance(getContext()), poiId), DatabaseHelper.getInstance(getContext()));
        } else {
            poi = Poi.findById(poiId, DatabaseHelper.getInstance(getContext()));
        }
        return true;
    }

    @Override
    public int getLayoutId() {
        return R.layout.map_view_google;
    }

    @Override
    public String getScreenName() {
        return "Map-G-Locate";
    }

    @Override
    public void onMapUpdate() {
        try {
            if (poi != null) {
                String iconPath = poi.symbol;
                Typeface mTypeface = null;
                // picture markers get a fixed symbol
                if (poi.subjectId == 900002) {
                    iconPath = "!";
                    // The fixed symbol is drawn with the app typeface; other symbols are passed a
                    // null typeface.
                    mTypeface = FontUtils.getTypeface(getContext());
                }
                BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(drawableToBitmap(MarkerViewFactory.createSymbolViewWithColor(poi.color, iconPath, mTypeface, getContext())));
                // Only TRIP_JOURNAL animates the marker; a null mode means no animation.
                boolean animate = false;
                if (mode != null) {
                    animate = mode == MapMode.TRIP_JOURNAL;
                }
                MarkerOptions markerOptions = poi.createMarkerOptions(icon,animate);
                GoogleMap googleMap = ((GoogleMtripMap) mapView).googleMap;
                // Added directly, since clustering is turned off for this fragment.
                googleMap.addMarker(markerOptions);
                ((GoogleMtripMap) mapView).moveCamera(CameraUpdateFactory.newLatLngZoom(poi.j(), 17));
            }
        } catch (Exception ignored) {
            // Any failure, such as a missing map, is logged and leaves the map without the marker.
            ErrorLogger.log(ignored, false);
        }
    }

    @Override
    public void setupMap() {
        super.setupMap();
        startLoading();
    }

    @Override
    public void moveCameraToStart() {
    }

    @Override
    protected void onLoadFailed() {
    }

    @Override
    protected GoogleMap.InfoWindowAdapter createInfoWindowAdapter() {
        return new GoogleMap.InfoWindowAdapter() {
            // Each balloon view is inflated on first use and then reused, so every call overwrites
            // the previous marker's content.
            View osmView;
            View pictureView;

            @Override
            public View getInfoWindow(Marker marker) {
                try {
                    String snippet = marker.getSnippet();
                    String[] info = snippet.split(",");

                    // Field 2 is the subject id; a value of 0 or less gives no custom window.
                    Integer subjectId = Integer.valueOf(info[2]);
                    if (subjectId <= 0) return null;

                    if (subjectId == 900002) {
                        if (pictureView == null) {
                            LayoutInflater inflater = getActivity().getLayoutInflater();
                            pictureView = inflater.inflate(R.layout.custom_balloon_overlay_sk_picture, null);
                        }
                        // Field 6 is the image path loaded into the reused picture view.
                        String imagePath = info[6];

                        final ImageView imageView = (ImageView) pictureView.findViewById(R.id.pictureIV);
                        ImageLoader.loadWithCacheDir(imagePath, imageView, true);
                        return pictureView;
                    } else {
                        if (osmView == null) {
                            LayoutInflater inflater = getActivity().getLayoutInflater();
                            osmView = inflater.inflate(R.layout.custom_balloon_overlay_osm, null);
                        }
                        // Field 3 is parsed as an int background color, field 4 is the symbol text
                        // and field 1 is the rating. For example, the snippet "x,4.5,12,-1,S"
                        // gives subject 12, color -1, symbol "S" and rating 4.5.
                        osmView.findViewById(R.id.iconSubject1BkgLL).setBackgroundColor(Integer.valueOf(info[3]));
                        TextView textView = (TextView) osmView.findViewById(R.id.iconSubject1ITV);
                        Typeface typeface = FontUtils.getSubjectTypeface(getContext());
                        textView.setTypeface(typeface);
                        textView.setText(info[4]);

                        TextView titleTextView = (TextView) osmView.findViewById(R.id.balloon_item_title);
                        titleTextView.setText(marker.getTitle());

                        RatingTextView ratingBar = (RatingTextView) osmView.findViewById(R.id.poiRatingBarRB);
                        Float ratingValue = Float.valueOf(info[1]);
                        ratingBar.setRating(ratingValue.floatValue());
                        return osmView;
                    }
                } catch (Exception ignore) {
                }

                // A short or malformed snippet ends up here; with getInfoContents also returning
                // null, the map shows its default window.
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }
        };
    }


    @Override
    public MapAsyncTask createLoadTask(RegionBounds region, boolean sticky, boolean network, boolean work, boolean map) {
        return null;
    }

    @Override
    protected boolean isClusteringEnabled() {
        // Clustering is turned off, so the single marker is never merged into a cluster.
        return false;
    }

    @Override
    protected Object[] loadDataInBackground() {
        return new Object[0];
    }

    @Override
    protected void onDataLoaded(Object[] data) {
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Consumes the tap, so the map skips its default centering and info window on click.
        return true;
    }
}
