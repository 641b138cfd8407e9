/*
 * Drives the app's review flows under Robolectric against a ServerStandIn rule. The guide database
 * singleton is the state the tests share. The first test seeds a main trip with two visits
 * straight into ZTRIP and ZVISIT, then reviews both from UserReviewListActivity. The second builds
 * the trip through the guide's screens and rates its hotel from the trip page's Rate it. Both
 * check the saved ZREVIEW rows, take the AppSyncIntentService start that saving queued, run it by
 * hand and poll the server's review list through serverReviews. Each test deletes its rows in a
 * finally block, since the database survives between tests.
 */
package com.velbevik.view.review;

import static com.velbevik.view.ScreenText.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.runawaytrips.guides.alicante.R;
import com.velbevik.Navigator;
import com.velbevik.dao.services.AppSyncIntentService;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.Poi;
import com.velbevik.guide.Trip;
import com.velbevik.services.UserReviewReceiver;
import com.velbevik.tools.AppSession;
import com.velbevik.view.GuideIAMtripActivity;
import com.velbevik.view.ScreenText;
import com.velbevik.view.ServerStandIn;
import com.velbevik.view.fragment.base.ConfirmDialog;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.map.GuideMapTest;
import com.velbevik.view.travel.VoyageHome;
import com.velbevik.view.trip.TripActivity;
import com.velbevik.view.trip.TripPlanTest;
import com.velbevik.view.component.RatingBarWithView;
import com.velbevik.view.fragment.setting.SettingsMenuDialogFragment;
import com.velbevik.view.fragment.trip.userreview.ReviewDialogs;
import com.velbevik.view.fragment.trip.userreview.UserReviewListActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.net.URL;
import java.util.List;
import java.util.Scanner;

/** Rating and reviewing the places of the trip: the review list lists the visited places left to review, and a traveller of the voyage rates the trip's hotel from its Rate it; the user's counts show the reviews, and the app's sync sends them. */
@RunWith(RobolectricTestRunner.class)
public class UserReviewTest {

    /**
     * Reviews one place on the open list: taps the row showing the place's name, waits for the
     * ReviewDialogs fragment and its view, fills the stars and the text, validates, then waits for
     * the dialog to be gone.
     */
    private static void review(UserReviewListActivity screen, String place, String text) {
        ScreenText.clickable(shown(screen.getWindow().getDecorView(), place)).performClick();
        // The dialog is added to the list fragment's child manager, not the activity's, so it is
        // looked up there by its class-string tag.
        Fragment list = screen.getSupportFragmentManager().findFragmentById(R.id.userReviewListFragment);
        FragmentManager fm = list.getChildFragmentManager();
        // Both the fragment and its view are awaited, because a fragment can be found by tag
        // before its view exists, and the next line reads that view.
        assertTrue(ScreenText.await(() -> fm.findFragmentByTag(ReviewDialogs.class.toString()) != null
                && fm.findFragmentByTag(ReviewDialogs.class.toString()).getView() != null));
        View dialog = fm.findFragmentByTag(ReviewDialogs.class.toString()).getView();
        ScreenText.settle();
        ((RatingBarWithView) dialog.findViewById(R.id.ratingBarWV)).setRating(4);
        ((EditText) dialog.findViewById(R.id.reviewET)).setText(text);
        ScreenText.clickable(shown(dialog, "Validate")).performClick();
        // The dialog's removal is the sign that Validate was accepted.
        assertTrue(ScreenText.await(() -> fm.findFragmentByTag(ReviewDialogs.class.toString()) == null));
    }

    /**
     * JUnit builds a new ServerStandIn for each test, and serverReviews reads from its url.
     */
    @Rule
    public final ServerStandIn server = new ServerStandIn();

    @Test
    public void twoVisitedPlacesAreRatedAndReviewedFromTheReviewList() {
        DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        ContentValues trip = new ContentValues();
        trip.put("ZISMAIN", 1);
        trip.put("ZNAME", "Alicante weekend");
        // insert returns the new row's primary key, which links the two visits and is used again
        // to delete them in the finally block.
        long tripPk = db.insert("ZTRIP", trip);
        // Adds one ZVISIT row per POI id, 1001 and 1003; these two visits are the places the
        // review list is expected to show.
        for (int poi : new int[]{1001, 1003}) {
            ContentValues visit = new ContentValues();
            visit.put("ZTRIP", tripPk);
            visit.put("ZPOI", poi);
            db.insert("ZVISIT", visit);
        }
        // the Alicante guide is open
        AppSession.setSessionKey("alicante_baleares", RuntimeEnvironment.getApplication());
        // From here on the rows exist, so everything after sits in try, and the finally removes
        // them even when an assertion fails.
        try {
            reviewTwoPlaces(db);
            // the user's counts in the guide list's settings show the two reviews
            FragmentActivity guides = Robolectric.buildActivity(GuideIAMtripActivity.class).setup().get();
            // The settings view opens SettingsMenuDialogFragment, whose child fragment in
            // userStatsFL holds the user's counts.
            guides.findViewById(R.id.settingTv).performClick();
            ScreenText.settle();
            Fragment stats = guides.getSupportFragmentManager().findFragmentByTag(SettingsMenuDialogFragment.class.toString())
                    .getChildFragmentManager().findFragmentById(R.id.userStatsFL);
            // The reviews count must read exactly "2", one for each review saved by
            // reviewTwoPlaces.
            assertTrue(ScreenText.await(() -> "2".contentEquals(((TextView) stats.getView().findViewById(R.id.reviewsLeftBtn)).getText())));

            // the saved reviews started the app's sync, which sends them to the server with the open guide's places
            Intent sync = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            // Each getNextStartedService call removes the head of Robolectric's queue of started
            // services, so this skips any service started earlier until the sync's intent comes
            // up.
            while (!AppSyncIntentService.class.getName().equals(sync.getComponent().getClassName())) {
                sync = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            }
            // Robolectric records service starts without running them, so the sync is built from
            // the captured intent and its start command is delivered here.
            Robolectric.buildService(AppSyncIntentService.class, sync).create().startCommand(0, 1);
            // Polled, because serverReviews yields an empty array on any failure, so an early read
            // counts as zero rather than ending the test.
            assertTrue(ScreenText.await(() -> serverReviews().length() == 2));
        } finally {
            // the guide database outlives a test
            db.delete("ZVISIT", "ZTRIP = ?", new String[]{String.valueOf(tripPk)});
            db.delete("ZTRIP", "Z_PK = ?", new String[]{String.valueOf(tripPk)});
            db.delete("ZREVIEW", null, null);
        }
    }

    @Test
    public void aTravellerOfTheVoyageRatesAndReviewsTheTripsHotelFromItsRateIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DatabaseHelper db = DatabaseHelper.getInstance(app);
        // the Alicante guide, installed and opened from the guide list
        GuideActivity home = GuideMapTest.guideHome();
        // a traveller of the stand-in's voyage, whose agency comes with the opened voyage
        VoyageHome.signIn();
        VoyageHome.open("Costa Blanca Spring Week");
        // the guide's hotel goes into the trip from its page
        TripPlanTest.addFromItsPage(home, "Hotels", "Hotel Casa del Mar");
        // Trip.getMainTrip reads the main trip's key after the hotel was added. It is kept as a
        // string for the selection arguments below and in the finally.
        String tripPk = String.valueOf(Trip.getMainTrip(db).pk);
        // The visit row for POI 1006 in that trip is awaited rather than read once.
        assertTrue(ScreenText.await(() -> db.hasRows("ZVISIT", "ZPOI=1006 AND ZTRIP=?", new String[]{tripPk})));
        try {
            // the evening prompt asks for the day's reviews
            app.sendBroadcast(new Intent(app.getPackageName() + ".action.URR").setClass(app, UserReviewReceiver.class));
            ScreenText.settle();
            // The receiver must have posted a notification with id 146 to count as the prompt.
            assertNotNull(Shadows.shadowOf(app.getSystemService(NotificationManager.class)).getNotification(146));

            // the trip's hotel offers its Rate it, which opens the review dialog
            Navigator.openTrip(home);
            // TripPlanTest.next builds the activity the home started, cast here to TripActivity.
            TripActivity trip = TripPlanTest.next(home, TripActivity.class);
            // The Rate it text must be both found and shown on screen before it is clicked.
            assertTrue(ScreenText.await(() -> shown(trip.getWindow().getDecorView(), trip.getString(R.string.Rate_it__)) != null
                    && shown(trip.getWindow().getDecorView(), trip.getString(R.string.Rate_it__)).isShown()));
            shown(trip.getWindow().getDecorView(), trip.getString(R.string.Rate_it__)).performClick();
            // inDialogs searches these fragments for one whose view shows Validate.
            List<Fragment> shownFragments = trip.getSupportFragmentManager().getFragments();
            assertTrue(ScreenText.await(() -> ScreenText.inDialogs(shownFragments, "Validate") != null));
            // getRootView climbs from the Validate view to the top of the dialog's window, where
            // the rating and text fields are found by id.
            View dialog = ScreenText.inDialogs(shownFragments, "Validate").getRootView();
            ScreenText.settle();
            ((EditText) dialog.findViewById(R.id.reviewET)).setText("Quiet rooms, kind staff");
            // Validate with no star picked is refused
            ScreenText.clickable(shown(dialog, "Validate")).performClick();
            // The refusal text comes from resources and is matched against the KY_TEXT argument of
            // a ConfirmDialog.
            String refused = trip.getString(R.string.Please_rate_this_place_by_taping_on_the_stars);
            assertTrue(ScreenText.await(() -> trip.getSupportFragmentManager().getFragments().stream().anyMatch(fragment ->
                    fragment instanceof ConfirmDialog && refused.equals(fragment.getArguments().getString("KY_TEXT")))));
            // After the refusal, no ZREVIEW row for the hotel may exist yet.
            assertFalse(db.hasRows("ZREVIEW", "ZPOIIDSHARE=71006", null));
            // five stars: a tap on the fourth lights it and leaves the fifth off
            ViewGroup stars = dialog.findViewById(R.id.ratingBarWV);
            // The rating view holds five child TextViews, one per star, so index 3 is the fourth.
            assertEquals(5, stars.getChildCount());
            stars.getChildAt(3).performClick();
            // The tap's effect is read from text colour: the lit fourth star and the unlit fifth
            // must differ.
            assertNotEquals(((TextView) stars.getChildAt(3)).getCurrentTextColor(), ((TextView) stars.getChildAt(4)).getCurrentTextColor());
            ScreenText.clickable(shown(dialog, "Validate")).performClick();
            // the review is saved and the dialog closes
            assertTrue(ScreenText.await(() -> ScreenText.inDialogs(trip.getSupportFragmentManager().getFragments(), "Validate") == null));
            // The saved row holds the fourth-star tap as rating 4, with the typed text unchanged.
            assertTrue(db.hasRows("ZREVIEW", "ZPOIIDSHARE=71006 AND ZRATING=4 AND ZTEXT='Quiet rooms, kind staff'", null));

            // the saved review started the app's sync, which posts it to the server
            Intent sync = Shadows.shadowOf(app).getNextStartedService();
            while (!AppSyncIntentService.class.getName().equals(sync.getComponent().getClassName())) {
                sync = Shadows.shadowOf(app).getNextStartedService();
            }
            Robolectric.buildService(AppSyncIntentService.class, sync).create().startCommand(0, 1);
            // Exactly one review must reach the server, and the fields below are read from that
            // single element.
            assertTrue(ScreenText.await(() -> serverReviews().length() == 1));
            JSONObject posted = serverReviews().getJSONObject(0);
            assertEquals(71006, posted.getInt("poi_id"));
            assertEquals(4, posted.getInt("rating"));
            assertEquals("Quiet rooms, kind staff", posted.getString("text"));
        } finally {
            // the guide database outlives a test
            db.delete("ZVISIT", "ZPOI=1006 AND ZTRIP=?", new String[]{tripPk});
            // Runs after the visit's delete, so the POI's shared visit state is recomputed without
            // it.
            Poi.updateSharedVisitState(1006, db);
            db.delete("ZREVIEW", null, null);
        }
    }

    /**
     * Fetches the server's review list for the alicante guide with a plain GET. The "\\A"
     * delimiter makes next() return the whole body, which is parsed as one JSON array. Any
     * exception, whether a failed request or a body that is not an array, yields an empty array.
     */
    private JSONArray serverReviews() {
        try (Scanner in = new Scanner(new URL(server.url + "/guides/alicante/reviews").openStream(), "UTF-8")) {
            return new JSONArray(in.useDelimiter("\\A").next());
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /**
     * Opens the review list as its own activity and waits for both visited places. It then reviews
     * each in turn and checks that both leave the list and both rows are in ZREVIEW.
     */
    private static void reviewTwoPlaces(DatabaseHelper db) {

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserReviewListActivity.class);
        // Fails early if the manifest declares no activity for the intent.
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
        UserReviewListActivity screen = Robolectric.buildActivity(UserReviewListActivity.class, intent).setup().get();
        assertTrue(ScreenText.await(() -> ScreenText.of(screen).contains("Santa Barbara Castle") && ScreenText.of(screen).contains("Postiguet Beach")));

        review(screen, "Santa Barbara Castle", "Great views over the bay");
        review(screen, "Postiguet Beach", "Clean sand, busy at noon");
        // Reviewed places drop out of the list: the last one's removal is awaited, and the first
        // is then checked at once.
        assertTrue(ScreenText.await(() -> !ScreenText.of(screen).contains("Postiguet Beach")));
        assertFalse(ScreenText.of(screen).contains("Santa Barbara Castle"));
        // Sorted by ZTEXT, so "Clean sand, busy at noon" comes first, since 'C' sorts before 'G'.
        try (Cursor reviews = db.rawQuery("select ZTEXT, ZRATING from ZREVIEW order by ZTEXT", null)) {
            assertEquals(2, reviews.getCount());
            reviews.moveToFirst();
            assertEquals("Clean sand, busy at noon", reviews.getString(0));
            assertEquals(5, reviews.getInt(1));
        }
    }
}
