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
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.runawaytrips.guides.alicante.R;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.view.ScreenText;
import com.velbevik.view.component.RatingBarWithView;
import com.velbevik.view.fragment.trip.userreview.ReviewDialogs;
import com.velbevik.view.fragment.trip.userreview.UserReviewListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rating and reviewing the places of the trip: the review list lists the visited places left to review. */
@RunWith(RobolectricTestRunner.class)
public class UserReviewTest {

    private static void review(UserReviewListActivity screen, String place, String text) {
        View row = shown(screen.getWindow().getDecorView(), place);
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        Fragment list = screen.getSupportFragmentManager().findFragmentById(R.id.userReviewListFragment);
        FragmentManager fm = list.getChildFragmentManager();
        assertTrue(ScreenText.await(() -> fm.findFragmentByTag(ReviewDialogs.class.toString()) != null
                && fm.findFragmentByTag(ReviewDialogs.class.toString()).getView() != null));
        View dialog = fm.findFragmentByTag(ReviewDialogs.class.toString()).getView();
        ScreenText.settle();
        ((RatingBarWithView) dialog.findViewById(R.id.ratingBarWV)).setRating(4);
        ((EditText) dialog.findViewById(R.id.reviewET)).setText(text);
        dialog.findViewById(R.id.waitingValidationBtn).performClick();
        assertTrue(ScreenText.await(() -> fm.findFragmentByTag(ReviewDialogs.class.toString()) == null));
    }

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
        // reviewable places, with the server ids that their reviews name
        db.execSql("update ZPOI set ZREVIEWABLE = 1, ZIDSHARE = ZIDMTRIP where ZIDMTRIP in (1001, 1003)");
        try {
            reviewTwoPlaces(db);
        } finally {
            // the guide database outlives a test
            db.execSql("update ZPOI set ZREVIEWABLE = null, ZIDSHARE = null where ZIDMTRIP in (1001, 1003)");
            db.delete("ZVISIT", "ZTRIP = ?", new String[]{String.valueOf(tripPk)});
            db.delete("ZTRIP", "Z_PK = ?", new String[]{String.valueOf(tripPk)});
            db.delete("ZREVIEW", null, null);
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
