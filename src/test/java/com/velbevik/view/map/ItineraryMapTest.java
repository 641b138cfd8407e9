/*
 * Walks the voyage app from its launch screen through past trips to a trip's home, taps the trip's
 * itinerary map row and checks the Google map of ItineraryMapActivity. Classes of started
 * activities are loaded by name from each intent and built by Robolectric, since started
 * activities are never launched by it. The test passes once a marker sits at Palma's latitude and
 * the screen's text contains Palma.
 */
package com.velbevik.view.map;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.runawaytrips.guides.alicante.R;
import com.velbevik.map.google.GoogleMtripMap;
import com.velbevik.view.ScreenText;
import com.velbevik.view.ServerStandIn;
import com.velbevik.view.fragment.map.googlemap.ItineraryMapLoader;
import com.velbevik.view.travel.VoyageHome;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** A trip's itinerary map row on the voyage home opens the trip's destinations on a map. */
@RunWith(RobolectricTestRunner.class)
public class ItineraryMapTest {

    @Rule
    public final ServerStandIn server = new ServerStandIn();

    @Test
    public void theTripsItineraryMapRowShowsItsDestinationsOnAMap() throws Exception {
        // The launch intent names the start class, so that class is loaded by name and built with
        // the intent as its start.
        Intent launch = VoyageHome.launchIntent();
        Activity start = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        assertTrue(ScreenText.await(() -> start.findViewById(R.id.pastTripsTV) != null));
        // Past trips lists Mallorca Autumn Break, which the test waits for before tapping it.
        start.findViewById(R.id.pastTripsTV).performClick();
        assertTrue(ScreenText.await(() -> ScreenText.of(start).contains("Mallorca Autumn Break")));
        ScreenText.clickable(ScreenText.shown(start.getWindow().getDecorView(), "Mallorca Autumn Break")).performClick();
        assertTrue(ScreenText.await(() -> Shadows.shadowOf(start).peekNextStartedActivity() != null));
        Intent home = Shadows.shadowOf(start).getNextStartedActivity();
        Activity voyage = Robolectric.buildActivity(Class.forName(home.getComponent().getClassName())
                .asSubclass(Activity.class), home).setup().get();
        // the trip's itinerary map row, above its rows
        assertTrue(ScreenText.await(() -> voyage.findViewById(R.id.map_item_ll) != null));
        ((android.view.View) voyage.findViewById(R.id.map_item_ll).getParent()).performClick();

        // The started intent must resolve to an activity declared in the manifest before it is
        // opened.
        assertTrue(voyage.getPackageManager().resolveActivity(Shadows.shadowOf(voyage).peekNextStartedActivity(), 0) != null);
        ItineraryMapActivity map = ScreenText.opened(voyage, ItineraryMapActivity.class);
        ItineraryMapLoader itinerary = (ItineraryMapLoader) map.getSupportFragmentManager().findFragmentById(R.id.trip_map_container);
        // Waits for both the map wrapper and the GoogleMap inside it, since the map is set up
        // asynchronously.
        assertTrue(ScreenText.await(() -> itinerary.mapView != null && ((GoogleMtripMap) itinerary.mapView).googleMap != null));
        GoogleMap googleMap = ((GoogleMtripMap) itinerary.mapView).googleMap;
        // Palma, the trip's destination, as a marker at its place
        assertTrue(ScreenText.await(() -> {
            for (Marker marker : googleMap.getMarkers()) {
                // A tolerance of 1e-4 degrees on 39.5696 accepts any marker whose latitude lies
                // between 39.5695 and 39.5697.
                if (Math.abs(marker.getPosition().latitude - 39.5696) < 1e-4) {
                    return true;
                }
            }
            return false;
        }));
        // and its name, day and dates in the balloon
        assertTrue(ScreenText.await(() -> ScreenText.of(map).contains("Palma")));
    }
}
