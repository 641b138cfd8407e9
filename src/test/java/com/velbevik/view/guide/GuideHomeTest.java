/*
 * Robolectric tests of the guide's home screen. One uses the search, the favourites button and a
 * subject tile. One opens an article from a category and follows a link in its text to a place.
 * One adds a place through the home and then finds it from the trip screen. Each test builds a
 * GuideActivity and waits for a known tile before tapping. The tests check the dialogs shown, the
 * intents started and the rows saved, using text lookups from ScreenText and helpers from
 * TripPlanTest.
 */
package com.velbevik.view.guide;

import static com.velbevik.view.ScreenText.dialogShows;
import static com.velbevik.view.ScreenText.inDialogs;
import static com.velbevik.view.ScreenText.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.runawaytrips.guides.alicante.R;
import com.velbevik.Navigator;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.view.ScreenText;
import com.velbevik.view.browse.GuideBrowserListActivity;
import com.velbevik.view.fragment.search.SearchFragment;
import com.velbevik.view.trip.TripActivity;
import com.velbevik.view.trip.TripPlanTest;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowGeocoder;

/** A guide's home: its menu and its tiles open their screens; a subject's tile lists that subject's places, and a place opens its page, also from a link in an article; a place added from the home is listed among the user's places. */
@RunWith(RobolectricTestRunner.class)
public class GuideHomeTest {

    @Test
    public void theMenuAndTheTilesOpenTheirScreens() {
        GuideActivity home = Robolectric.buildActivity(GuideActivity.class).setup().get();
        assertTrue(ScreenText.await(() -> ScreenText.of(home).contains("Sights")));

        // The search fragment is tagged with its Class.toString(). settle runs pending work first
        // so the fragment is in place before the lookup.
        home.findViewById(R.id.searchBtn).performClick();
        ScreenText.settle();
        SearchFragment search = (SearchFragment) home.getSupportFragmentManager().findFragmentByTag(SearchFragment.class.toString());
        assertNotNull(search);
        // a place found by name opens its page (on a phone without a geocoding service, so only the guide's places)
        ShadowGeocoder.setIsPresent(false);
        ((EditText) shown(search.getView(), EditText.class)).setText("castle");
        ListView results = (ListView) shown(search.getView(), ListView.class);
        assertTrue(ScreenText.await(() -> results.getCount() > 0));
        // The first result is compared through its toString, which is the text the list shows.
        assertEquals("Santa Barbara Castle", results.getItemAtPosition(0).toString());
        results.performItemClick(null, 0, 0);
        assertTrue(ScreenText.await(() -> dialogShows(home.getSupportFragmentManager().getFragments(),
                "A medieval fortress on Mount Benacantil, above the old town and the harbour.")));

        home.findViewById(R.id.favoriteBtn).performClick();
        // Only the component of the started intent is checked; the favourites list itself is not
        // built in this test.
        assertEquals(GuideBrowserListActivity.class.getName(), Shadows.shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        ((View) shown(home.getWindow().getDecorView(), "Sights").getParent()).performClick();
        // peekNextStartedActivity waits without taking the intent off the queue, so
        // getNextStartedActivity can take it next.
        assertTrue(ScreenText.await(() -> Shadows.shadowOf(home).peekNextStartedActivity() != null));
        Intent sights = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(GuideBrowserListActivity.class.getName(), sights.getComponent().getClassName());
        // The captured intent is given to buildActivity, so the list is created with the extras
        // that the tile put in it.
        GuideBrowserListActivity list = Robolectric.buildActivity(GuideBrowserListActivity.class, sights).setup().get();
        assertTrue(ScreenText.await(() -> ScreenText.of(list).contains("Santa Barbara Castle")));
        // Mercado Central is not a sight, so its absence shows the list holds only the tile's
        // subject.
        assertFalse(ScreenText.of(list).contains("Mercado Central"));

        // a place's row opens its page, with its description
        ScreenText.clickable(shown(list.getWindow().getDecorView(), "Santa Barbara Castle")).performClick();
        assertTrue(ScreenText.await(() -> dialogShows(list.getSupportFragmentManager().getFragments(),
                "A medieval fortress on Mount Benacantil, above the old town and the harbour.")));
    }

    @Test
    public void anArticleCategoryListsItsArticlesAndTheirChildren() {
        GuideActivity home = Robolectric.buildActivity(GuideActivity.class).setup().get();
        assertTrue(ScreenText.await(() -> ScreenText.of(home).contains("Practical information")));
        ((View) shown(home.getWindow().getDecorView(), "Practical information").getParent()).performClick();
        assertTrue(ScreenText.await(() -> dialogShows(home.getSupportFragmentManager().getFragments(), "Climate")));
        // its first article has one child, which opens at once
        DialogFragment articles = (DialogFragment) home.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments().get(0);
        ((ListView) shown(articles.getDialog().getWindow().getDecorView(), ListView.class)).performItemClick(null, 0, 0);
        assertTrue(ScreenText.await(() -> dialogShows(home.getSupportFragmentManager().getFragments(), "Tram lines")));
        // its text links to a place: a tap on the link opens the place's page
        WebView text = (WebView) shown(inDialogs(home.getSupportFragmentManager().getFragments(), "Tram lines").getRootView(), WebView.class);
        assertTrue(Shadows.shadowOf(text).getLastLoadDataWithBaseURL().data.contains("href=\"mtrip://poi/1001\""));
        // The WebViewClient is called directly, as the WebView would call it on a tap. A result of
        // true means the client handled the URL itself, here by opening the place page.
        assertTrue(Shadows.shadowOf(text).getWebViewClient().shouldOverrideUrlLoading(text, "mtrip://poi/1001"));
        assertTrue(ScreenText.await(() -> dialogShows(home.getSupportFragmentManager().getFragments(),
                "A medieval fortress on Mount Benacantil, above the old town and the harbour.")));
    }

    @Test
    public void aPlaceAddedFromTheHomeIsListedAmongTheUsersPlaces() {
        GuideActivity home = Robolectric.buildActivity(GuideActivity.class).setup().get();
        assertTrue(ScreenText.await(() -> ScreenText.of(home).contains("Add a place")));
        ((View) shown(home.getWindow().getDecorView(), "Add a place").getParent()).performClick();
        assertTrue(ScreenText.await(() -> inDialogs(home.getSupportFragmentManager().getFragments(), "Save") != null));
        // The form's root view is reached from its Save text, because the form's fields have no
        // shared id to look them up by.
        View form = inDialogs(home.getSupportFragmentManager().getFragments(), "Save").getRootView();
        TripPlanTest.fieldSaying(form, "Name").setText("Casa Paco");
        // The add button starts the map picker. The place is saved only once a position comes
        // back, which is why the test awaits the row.
        form.findViewById(R.id.addAPoiBtn).performClick();
        // its position picked on the map saves it
        Intent pick = Shadows.shadowOf(home).getNextStartedActivity();
        Bundle position = new Bundle();
        position.putDouble("center_latitude_key", 38.345);
        position.putDouble("center_longitude_key", -0.483);
        // The picked position is sent back under LOCATION_BUNDLE_KEY as center latitude and
        // longitude, and this result is what triggers the save.
        Shadows.shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("LOCATION_BUNDLE_KEY", position));
        assertTrue(ScreenText.await(() -> DatabaseHelper.getInstance(home).hasRows("ZPOI", "ZNAME='Casa Paco'", null)));
        // the trip's accommodation row lists the user's places, the new one among them
        Navigator.openTrip(home);
        TripActivity trip = TripPlanTest.next(home, TripActivity.class);
        View accommodation = trip.findViewById(R.id.footerAccommodation);
        // The accommodation footer is shown only once the trip has loaded, so the click waits for
        // it.
        assertTrue(ScreenText.await(() -> accommodation.getVisibility() == View.VISIBLE));
        accommodation.performClick();
        assertTrue(ScreenText.await(() -> inDialogs(trip.getSupportFragmentManager().getFragments(), "My places") != null));
        ScreenText.clickable(inDialogs(trip.getSupportFragmentManager().getFragments(), "My places")).performClick();
        GuideBrowserListActivity list = TripPlanTest.next(trip, GuideBrowserListActivity.class);
        assertTrue(ScreenText.await(() -> ScreenText.of(list).contains("Casa Paco")));
    }
}
