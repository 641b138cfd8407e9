package com.velbevik.view.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.runawaytrips.guides.alicante.R;
import com.velbevik.map.google.GoogleMtripMap;
import com.velbevik.view.ScreenText;
import com.velbevik.view.fragment.map.BaseMapFragment;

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
        assertTrue(ScreenText.await(() -> fragment.mapView != null && ((GoogleMtripMap) fragment.mapView).googleMap != null));
        GoogleMap googleMap = ((GoogleMtripMap) fragment.mapView).googleMap;
        assertTrue(ScreenText.await(() -> googleMap.getMarkers().size() > 1));
        // the camera is on the guide's region
        assertEquals(38.35, googleMap.getCameraPosition().target.latitude, 0.05);

        Marker castle = null;
        for (Marker marker : googleMap.getMarkers()) {
            if ("Santa Barbara Castle".equals(marker.getTitle())) {
                castle = marker;
            }
        }
        googleMap.tap(castle);
        ScreenText.settle();
        assertEquals("Santa Barbara Castle", ((TextView) map.findViewById(R.id.balloon_item_title)).getText().toString());
        map.findViewById(R.id.balloon_main_layout).performClick();
        assertTrue(ScreenText.await(() -> ScreenText.dialogShows(fragment.getChildFragmentManager().getFragments(),
                "Santa Barbara Castle")));
    }
}
