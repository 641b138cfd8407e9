package com.velbevik.view.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.runawaytrips.guides.alicante.R;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.map.google.GoogleMtripMap;
import com.velbevik.view.ScreenText;
import com.velbevik.view.ServerStandIn;
import com.velbevik.view.fragment.map.googlemap.SafetyMapFragment;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.travel.VoyageHome;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The safety scores that the voyage sync stored, on their map from the guide home's safety scores tile. */
@RunWith(RobolectricTestRunner.class)
public class SafetyMapTest {

    @Rule
    public final ServerStandIn server = new ServerStandIn();

    @Test
    public void theGuideHomesSafetyTileShowsTheVoyagesScoresOnAMap() throws Exception {
        // the guide installed, then the voyage loaded (its sync stores the scores), back on the guide home
        Intent guide = GuideMapTest.guideHome().getIntent();
        VoyageHome.open("Costa Blanca Spring Week");
        GuideActivity home = Robolectric.buildActivity(GuideActivity.class, guide).setup().get();
        assertTrue(ScreenText.await(() -> ScreenText.of(home).contains("Safety scores")));
        ScreenText.clickable(ScreenText.shown(home.getWindow().getDecorView(), "Safety scores")).performClick();
        Intent intent = Shadows.shadowOf(home).getNextStartedActivity();
        ResolveInfo declared = home.getPackageManager().resolveActivity(intent, 0);
        FragmentActivity map = (FragmentActivity) Robolectric.buildActivity(Class.forName(declared.activityInfo.name)
                .asSubclass(Activity.class), intent).setup().get();
        SafetyMapFragment fragment = (SafetyMapFragment) map.getSupportFragmentManager().getFragments().get(0);
        assertTrue(ScreenText.await(() -> fragment.mapView != null && ((GoogleMtripMap) fragment.mapView).googleMap != null));
        GoogleMap googleMap = ((GoogleMtripMap) fragment.mapView).googleMap;
        // the server's one score, Alicante's overall 72, as a marker at its place
        Marker[] score = new Marker[1];
        assertTrue(ScreenText.await(() -> {
            for (Marker marker : googleMap.getMarkers()) {
                if (Math.abs(marker.getPosition().latitude - 38.3452) < 1e-4 && marker.getSnippet().contains(",72")) {
                    score[0] = marker;
                    return true;
                }
            }
            return false;
        }));
        // its tap tells below the map where the score is
        googleMap.tap(score[0]);
        assertEquals("Valencian Community, Spain", ((TextView) map.findViewById(R.id.addressTV)).getText().toString());
        // the Sights card above the map, tapped by its name, is then the user's one filter
        assertTrue(ScreenText.await(() -> ScreenText.shown(map.findViewById(R.id.filterContentLL), "Sights") != null));
        // the cards, in a row that scrolls, each of its own width, leave the map its height
        android.view.ViewGroup cards = map.findViewById(R.id.filterContentLL);
        assertTrue(map.findViewById(R.id.mapViewId).getHeight() > 0 && cards.getChildAt(cards.getChildCount() - 1).getWidth() > 0);
        ScreenText.clickable(ScreenText.shown(map.findViewById(R.id.filterContentLL), "Sights")).performClick();
        assertTrue(ScreenText.await(() -> !DatabaseHelper.getInstance(map).hasRows("ZSUBJECT", "ZISSELECTEDBYUSER = 1 AND ZNAME != ?", new String[]{"Sights"})));
    }
}
