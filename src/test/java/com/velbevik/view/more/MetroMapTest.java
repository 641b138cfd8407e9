package com.velbevik.view.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import androidx.recyclerview.widget.RecyclerView;

import com.runawaytrips.guides.alicante.R;
import com.velbevik.dao.services.DownloadService;
import com.velbevik.view.GuideIAMtripActivity;
import com.velbevik.view.ScreenText;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.trip.TripPlanTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The metro map of an installed guide, from its More panel. */
@RunWith(RobolectricTestRunner.class)
public class MetroMapTest {

    /**
     * The 1600dp-tall screen gives the lists room to lay out more rows at once, so rows like Metro
     * Map are on screen to be found and clicked.
     */
    @Test
    @Config(qualifiers = "h1600dp")
    public void theInstalledGuidesMetroLinesShowFromTheMorePanel() {
        // a phone with room for the guide's data; the free guide is installed from the guide list
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        GuideIAMtripActivity guides = Robolectric.buildActivity(GuideIAMtripActivity.class).setup().get();
        RecyclerView list = guides.findViewById(R.id.recyclerViewList);
        // Only rows laid out in the RecyclerView can be found, so the test waits for Alicante's
        // before clicking it.
        assertTrue(ScreenText.await(() -> ScreenText.shown(list, "Alicante") != null));
        ScreenText.clickable(ScreenText.shown(list, "Alicante")).performClick();
        assertTrue(ScreenText.await(() -> Shadows.shadowOf(guides.getApplication()).peekNextStartedService() != null));
        Intent install = Shadows.shadowOf(guides.getApplication()).getNextStartedService();
        // The first click on the uninstalled guide must start DownloadService and nothing else.
        assertEquals(DownloadService.class.getName(), install.getComponent().getClassName());
        // Robolectric does not run started services, so the install runs here on the test thread.
        Robolectric.buildIntentService(DownloadService.class, install).create().handleIntent();
        ScreenText.settle();
        // After the install has settled, the same row opens the guide's home.
        ScreenText.clickable(ScreenText.shown(list, "Alicante")).performClick();
        GuideActivity home = TripPlanTest.next(guides, GuideActivity.class);
        assertTrue(ScreenText.await(() -> ScreenText.of(home).contains("Sights")));

        home.findViewById(R.id.moreBtn).performClick();
        MorePanelListActivity more = TripPlanTest.next(home, MorePanelListActivity.class);
        assertTrue(ScreenText.await(() -> ScreenText.shown(more.getWindow().getDecorView(), "Metro Map") != null));
        ScreenText.clickable(ScreenText.shown(more.getWindow().getDecorView(), "Metro Map")).performClick();
        MetroMapActivity metro = TripPlanTest.next(more, MetroMapActivity.class);
        // The expected text joins the line's name and its stops with a newline, and separates the
        // stops with en dashes.
        assertTrue(ScreenText.await(() -> ScreenText.of(metro).contains("Line 4\nLuceros \u2013 Mercado \u2013 La Isleta \u2013 Plaza La Coru\u00f1a")));
    }
}
