/*
 * Checks the guide's map screen when it shows a Google map, using GuideMapTest's helpers to open
 * it from the guide's home and to reach its BaseMapFragment. Each test first waits until the
 * GoogleMtripMap behind the fragment has its GoogleMap and more than one marker. It then taps a
 * marker, searches for a place or filters to favorites, and GuideMapTest.allPlaces runs after
 * every test.
 */
package com.velbevik.view.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.runawaytrips.guides.alicante.R;
import com.velbevik.map.google.GoogleMtripMap;
import com.velbevik.view.ScreenText;
import com.velbevik.view.fragment.map.BaseMapFragment;
import com.velbevik.view.fragment.search.SearchFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The guide's online map (the Google map): its places as markers, a marker's balloon opening the place's page. */
@RunWith(RobolectricTestRunner.class)
public class GoogleMapTest {

    @Test
    public void onlineTheMapShowsTheGuidesPlacesAndABalloonOpensAPlace() {
        MapViewActivity map = GuideMapTest.openMap(GuideMapTest.guideHome());
        BaseMapFragment<?> fragment = GuideMapTest.mapOf(map);
        GoogleMap googleMap = placesShown(map);
        // the camera is on the guide's region
        assertEquals(38.35, googleMap.getCameraPosition().target.latitude, 0.05);

        Marker castle = null;
        // If several markers share the title, the last one is kept.
        for (Marker marker : googleMap.getMarkers()) {
            if ("Santa Barbara Castle".equals(marker.getTitle())) {
                castle = marker;
            }
        }
        googleMap.tap(castle);
        ScreenText.settle();
        assertEquals("Santa Barbara Castle", ((TextView) map.findViewById(R.id.balloon_item_title)).getText().toString());
        // Tapping the balloon must open a dialog, among the fragment's child fragments, that shows
        // the place's title.
        map.findViewById(R.id.balloon_main_layout).performClick();
        assertTrue(ScreenText.await(() -> ScreenText.dialogShows(fragment.getChildFragmentManager().getFragments(),
                "Santa Barbara Castle")));
    }

    /**
     * JUnit runs this after every test, failed or not, so the next test starts from the place set
     * that GuideMapTest.allPlaces restores.
     */
    @After
    public void allPlacesAsShipped() {
        GuideMapTest.allPlaces();
    }

    /** The online map's Google map, once its places are markers. */
    private static GoogleMap placesShown(MapViewActivity map) {
        BaseMapFragment<?> fragment = GuideMapTest.mapOf(map);
        // There are two waits: first for the fragment's map view and the GoogleMap inside it, then
        // for at least two markers.
        assertTrue(ScreenText.await(() -> fragment.mapView != null && ((GoogleMtripMap) fragment.mapView).googleMap != null));
        GoogleMap googleMap = ((GoogleMtripMap) fragment.mapView).googleMap;
        assertTrue(ScreenText.await(() -> googleMap.getMarkers().size() > 1));
        return googleMap;
    }

    @Test
    public void aPlaceFoundByTheMapsSearchCentresTheMapOnIt() {
        MapViewActivity map = GuideMapTest.openMap(GuideMapTest.guideHome());
        GoogleMap googleMap = placesShown(map);
        map.findViewById(R.id.searchBtn).performClick();
        ScreenText.settle();
        // The search fragment is looked up, by its class name as tag, in the activity's first
        // fragment. Its view's first child is taken as the query field and its second as the
        // result list.
        Fragment host = map.getSupportFragmentManager().getFragments().get(0);
        ViewGroup search = (ViewGroup) host.getChildFragmentManager().findFragmentByTag(SearchFragment.class.toString()).getView();
        ((EditText) search.getChildAt(0)).setText("Castle");
        ListView results = (ListView) search.getChildAt(1);
        assertTrue(ScreenText.await(() -> results.getCount() > 0
                && "Santa Barbara Castle".equals(results.getItemAtPosition(0).toString())));
        // The result is clicked by position 0 alone, with no item view passed.
        results.performItemClick(null, 0, 0);
        ScreenText.settle();
        // the search is closed, the map is on the castle with its balloon
        assertTrue(host.getChildFragmentManager().findFragmentByTag(SearchFragment.class.toString()) == null);
        assertEquals(17f, googleMap.getCameraPosition().zoom, 0.01);
        assertEquals(38.3490, googleMap.getCameraPosition().target.latitude, 0.0005);
        assertEquals("Santa Barbara Castle", ((TextView) map.findViewById(R.id.balloon_item_title)).getText().toString());
    }

    @Test
    public void withFavoritesChosenOnlyTheFavoritesAreMarkers() {
        MapViewActivity map = GuideMapTest.openMap(GuideMapTest.guideHome());
        GoogleMap googleMap = placesShown(map);
        // showFavoritesOnly is given the castle's title, and the await polls until the markers
        // drop to that single one.
        GuideMapTest.showFavoritesOnly(map, "Santa Barbara Castle");
        assertTrue(ScreenText.await(() -> googleMap.getMarkers().size() == 1
                && "Santa Barbara Castle".equals(googleMap.getMarkers().get(0).getTitle())));
    }
}
