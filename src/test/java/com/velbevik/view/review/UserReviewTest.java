package com.velbevik.view.review;

import static com.velbevik.view.ScreenText.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.runawaytrips.guides.alicante.R;
import com.velbevik.dao.services.AppSyncIntentService;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.tools.AppSession;
import com.velbevik.view.GuideIAMtripActivity;
import com.velbevik.view.ScreenText;
import com.velbevik.view.ServerStandIn;
import com.velbevik.view.component.RatingBarWithView;
import com.velbevik.view.fragment.setting.SettingsDialogFragment2;
import com.velbevik.view.fragment.trip.userreview.ReviewDialogs;
import com.velbevik.view.fragment.trip.userreview.UserReviewListActivity;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.net.URL;
import java.util.Scanner;

/** Rating and reviewing the places of the trip: the review list lists the visited places left to review; the user's counts show the reviews, and the app's sync sends them. */
@RunWith(RobolectricTestRunner.class)
public class UserReviewTest {

    private static void review(UserReviewListActivity screen, String place, String text) {
        ScreenText.clickable(shown(screen.getWindow().getDecorView(), place)).performClick();
        Fragment list = screen.getSupportFragmentManager().findFragmentById(R.id.userReviewListFragment);
        FragmentManager fm = list.getChildFragmentManager();
        assertTrue(ScreenText.await(() -> fm.findFragmentByTag(ReviewDialogs.class.toString()) != null
                && fm.findFragmentByTag(ReviewDialogs.class.toString()).getView() != null));
        View dialog = fm.findFragmentByTag(ReviewDialogs.class.toString()).getView();
        ScreenText.settle();
        ((RatingBarWithView) dialog.findViewById(R.id.ratingBarWV)).setRating(4);
        ((EditText) dialog.findViewById(R.id.reviewET)).setText(text);
        ScreenText.clickable(shown(dialog, "Validate")).performClick();
        assertTrue(ScreenText.await(() -> fm.findFragmentByTag(ReviewDialogs.class.toString()) == null));
    }

    @Rule
    public final ServerStandIn server = new ServerStandIn();

    @Test
    public void twoVisitedPlacesAreRatedAndReviewedFromTheReviewList() {
        DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        ContentValues trip = new ContentValues();
        trip.put("ZISMAIN", 1);
        trip.put("ZNAME", "Alicante weekend");
        long tripPk = db.insert("ZTRIP", trip);
        for (int poi : new int[]{1001, 1003}) {
            ContentValues visit = new ContentValues();
            visit.put("ZTRIP", tripPk);
            visit.put("ZPOI", poi);
            db.insert("ZVISIT", visit);
        }
        // the Alicante guide is open
        AppSession.setSessionKey("alicante_baleares", RuntimeEnvironment.getApplication());
        try {
            reviewTwoPlaces(db);
            // the user's counts in the guide list's settings show the two reviews
            FragmentActivity guides = Robolectric.buildActivity(GuideIAMtripActivity.class).setup().get();
            guides.findViewById(R.id.settingTv).performClick();
            ScreenText.settle();
            Fragment stats = guides.getSupportFragmentManager().findFragmentByTag(SettingsDialogFragment2.class.toString())
                    .getChildFragmentManager().findFragmentById(R.id.userStatsFL);
            assertTrue(ScreenText.await(() -> "2".contentEquals(((TextView) stats.getView().findViewById(R.id.reviewsLeftBtn)).getText())));

            // the saved reviews started the app's sync, which sends them to the server with the open guide's places
            Intent sync = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            while (!AppSyncIntentService.class.getName().equals(sync.getComponent().getClassName())) {
                sync = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            }
            Robolectric.buildService(AppSyncIntentService.class, sync).create().startCommand(0, 1);
            assertTrue(ScreenText.await(() -> serverReviews().length() == 2));
        } finally {
            // the guide database outlives a test
            db.delete("ZVISIT", "ZTRIP = ?", new String[]{String.valueOf(tripPk)});
            db.delete("ZTRIP", "Z_PK = ?", new String[]{String.valueOf(tripPk)});
            db.delete("ZREVIEW", null, null);
        }
    }

    private JSONArray serverReviews() {
        try (Scanner in = new Scanner(new URL(server.url + "/guides/alicante/reviews").openStream(), "UTF-8")) {
            return new JSONArray(in.useDelimiter("\\A").next());
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    private static void reviewTwoPlaces(DatabaseHelper db) {

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserReviewListActivity.class);
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
        UserReviewListActivity screen = Robolectric.buildActivity(UserReviewListActivity.class, intent).setup().get();
        assertTrue(ScreenText.await(() -> ScreenText.of(screen).contains("Santa Barbara Castle") && ScreenText.of(screen).contains("Postiguet Beach")));

        review(screen, "Santa Barbara Castle", "Great views over the bay");
        review(screen, "Postiguet Beach", "Clean sand, busy at noon");
        assertTrue(ScreenText.await(() -> !ScreenText.of(screen).contains("Postiguet Beach")));
        assertFalse(ScreenText.of(screen).contains("Santa Barbara Castle"));
        try (Cursor reviews = db.rawQuery("select ZTEXT, ZRATING from ZREVIEW order by ZTEXT", null)) {
            assertEquals(2, reviews.getCount());
            reviews.moveToFirst();
            assertEquals("Clean sand, busy at noon", reviews.getString(0));
            assertEquals(5, reviews.getInt(1));
        }
    }
}
