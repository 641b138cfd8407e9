/*
 * Robolectric tests that go from the guide home screen through the suggested itinerary "Alicante
 * in two days" to its trip screen, tap the map icon and check the trip map that opens. openTripMap
 * does that shared navigation and can remove the active network just before the tap. googleMapOf
 * then waits for the Google map in the map container. The online tests read that map's markers,
 * while the offline test reads the marker overlay of the OSM view through reflection. Every step
 * polls with ScreenText.await until its condition holds, because screens and markers appear only
 * after setup.
 */
package com.velbevik.view.trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.runawaytrips.guides.alicante.R;
import com.velbevik.map.google.GoogleMtripMap;
import com.velbevik.osm.bounds.AirportPoint;
import com.velbevik.osm.views.itinerary.OsmMapView;
import com.velbevik.osm.views.overlay.ItemizedOverlay;
import com.velbevik.osm.views.overlay.OverlayItem;
import com.velbevik.view.ScreenText;
import com.velbevik.view.SuggestedItineraryActivity;
import com.velbevik.view.fragment.map.BaseMapFragment;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.map.TripMapActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** A trip's places on the trip map, opened from the trip screen's map icon. */
@RunWith(RobolectricTestRunner.class)
public class TripMapTest {

    /** The trip map that the trip screen's map icon opens, online or with the network down. */
    private static TripMapActivity openTripMap(boolean online) {
        GuideActivity home = Robolectric.buildActivity(GuideActivity.class).setup().get();
        assertTrue(ScreenText.await(() -> ScreenText.of(home).contains("Suggested itineraries")));
        ((View) ScreenText.shown(home.getWindow().getDecorView(), "Suggested itineraries").getParent()).performClick();
        SuggestedItineraryActivity itineraries = TripPlanTest.next(home, SuggestedItineraryActivity.class);
        assertTrue(ScreenText.await(() -> ScreenText.of(itineraries).contains("Alicante in two days")));
        ListView list = itineraries.findViewById(R.id.itineraryListView);
        // The item click passes position 0 together with the row's own id from the adapter, as a
        // real tap on the first itinerary would.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        TripActivity trip = TripPlanTest.next(itineraries, TripActivity.class);
        assertTrue(ScreenText.await(() -> ScreenText.of(trip).contains("Santa Barbara Castle")));

        View mapIcon = trip.findViewById(R.id.mapIcon1);
        assertTrue(ScreenText.await(() -> mapIcon.getVisibility() == View.VISIBLE));
        // The network is removed only after the trip screen has loaded its places and before the
        // map icon is tapped, so only the map opens offline; with no active network info, the
        // ConnectivityManager reports no connection.
        if (!online) {
            Shadows.shadowOf((ConnectivityManager) trip.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        }
        mapIcon.performClick();
        return TripPlanTest.next(trip, TripMapActivity.class);
    }

    /** The trip map's Google map, once it is there. */
    private static GoogleMap googleMapOf(TripMapActivity map) {
        // The wait comes in two stages: first for any fragment, then for the container's fragment
        // to hold a map view whose Google map is set. The cast to GoogleMtripMap holds only for an
        // online map.
        assertTrue(ScreenText.await(() -> !map.getSupportFragmentManager().getFragments().isEmpty()));
        BaseMapFragment<?> fragment = (BaseMapFragment<?>) map.getSupportFragmentManager().findFragmentById(R.id.trip_map_container);
        assertTrue(ScreenText.await(() -> fragment.mapView != null && ((GoogleMtripMap) fragment.mapView).googleMap != null));
        return ((GoogleMtripMap) fragment.mapView).googleMap;
    }

    @Test
    public void theTripsPlacesShowOnTheTripMap() {
        GoogleMap googleMap = googleMapOf(openTripMap(true));
        List<String> places = new ArrayList<>();
        // Each poll clears the list before refilling it, so markers read on an earlier poll are
        // not counted twice.
        assertTrue(ScreenText.await(() -> {
            places.clear();
            for (Marker marker : googleMap.getMarkers()) {
                // The text before the first comma of each snippet is taken as the place's row key,
                // so the snippets of the castle and of places 1004 and 1005 give [1, 4, 5].
                places.add(marker.getSnippet().split(",")[0]);
            }
            // Waiting for more than one marker keeps a partly filled map from passing early.
            return places.size() > 1;
        }));
        // the first day's three visits (the castle, 1001, and the places 1004 and 1005), by row key, in the day's order
        assertEquals("[1, 4, 5]", places.toString());
    }

    @Test
    public void aMarkerTappedOnTheTripMapOpensItsPlace() {
        TripMapActivity map = openTripMap(true);
        GoogleMap googleMap = googleMapOf(map);
        assertTrue(ScreenText.await(() -> !googleMap.getMarkers().isEmpty()));
        // the day's first visit, the castle
        googleMap.tap(googleMap.getMarkers().get(0));
        assertTrue(ScreenText.await(() -> ScreenText.dialogShows(map.getSupportFragmentManager().getFragments(),
                "Santa Barbara Castle")));
        // its Back closes it
        View back = ScreenText.inDialogs(map.getSupportFragmentManager().getFragments(), "Back");
        // A height above zero checks that the Back button is laid out and not just present in the
        // view tree.
        assertTrue(back.getHeight() > 0);
        back.performClick();
        assertTrue(ScreenText.await(() -> !ScreenText.dialogShows(map.getSupportFragmentManager().getFragments(),
                "Santa Barbara Castle")));
    }

    @Test
    public void offlineTheTripsPlacesShowOnTheMapAndATapOpensOne() throws Exception {
        TripMapActivity map = openTripMap(false);
        assertTrue(ScreenText.await(() -> !map.getSupportFragmentManager().getFragments().isEmpty()));
        BaseMapFragment<?> fragment = (BaseMapFragment<?>) map.getSupportFragmentManager().findFragmentById(R.id.trip_map_container);
        assertTrue(ScreenText.await(() -> fragment.mapView != null));
        // With no network, the fragment's map view is an OsmMapView; if it were a Google map, this
        // cast would fail.
        OsmMapView view = (OsmMapView) fragment.mapView;
        // the camera moves on the middle of the day's visits once their markers are in
        assertTrue(ScreenText.await(() -> view.getCenterPoint() != null
                && Math.abs(view.getCenterPoint().getLatitude() - 38.3481) < 0.0005
                && Math.abs(view.getCenterPoint().getLongitude() + 0.4824) < 0.0005));
        // The markers sit in the view's private field subjectOverlay, which the test reads by
        // reflection. Each overlay item carries an AirportPoint, and its poiId gives the place's
        // key.
        Field markers = OsmMapView.class.getDeclaredField("subjectOverlay");
        markers.setAccessible(true);
        List<?> items = ((ItemizedOverlay<?>) markers.get(view)).e();
        List<Integer> places = new ArrayList<>();
        for (Object item : items) {
            places.add(((AirportPoint) ((OverlayItem<?>) item).d).poiId);
        }
        // the first day's three visits, by row key, in the day's order
        assertEquals("[1, 4, 5]", places.toString());
        // a tap on the castle's marker opens its page
        ((OverlayItem<?>) items.get(0)).d();
        assertTrue(ScreenText.await(() -> ScreenText.dialogShows(map.getSupportFragmentManager().getFragments(),
                "Santa Barbara Castle")));
    }
}
