/*
 * Tests the suggested itinerary screen with trip templates from two sources: a row written
 * straight into the guide database's ZTRIP table, and templates the ServerStandIn rule's server
 * returns after a pull to refresh. Tapping a listed template makes it the current trip and starts
 * TripActivity. The database and the trip template cache outlive a test, so each test clears the
 * shared template and deletes its rows in a finally block, even when an assertion fails.
 */
package com.velbevik.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.runawaytrips.guides.alicante.R;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.Trip;
import com.velbevik.view.travel.VoyageHome;
import com.velbevik.view.trip.TripActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SuggestedItineraryTest {

    /**
     * Before each test the rule starts the server and points the app's base URL at it; afterwards
     * it clears user data, restores the URL and stops the server.
     */
    @Rule
    public final ServerStandIn server = new ServerStandIn();

    @Test
    public void theGuidesTemplateTripsAreListedAndATapMakesOneTheTrip() {
        DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        // The row is given the guide id, template and active flags set to 1, a name and a share
        // id, so it appears on the screen as one of the guide's active templates.
        ContentValues template = new ContentValues();
        template.put("ZGUIDE", 101);
        template.put("ZISTEMPLATE", 1);
        template.put("ZISACTIVE", 1);
        template.put("ZNAME", "Old town in a day");
        template.put("ZIDSHARE", 7001);
        template.put("ZUPDATEDAT", System.currentTimeMillis()); // listed ahead of the guide's own template
        // insert returns the new row's primary key, which the cleanup uses to delete exactly this
        // row.
        long row = db.insert("ZTRIP", template);
        try {
            SuggestedItineraryActivity screen = Robolectric.buildActivity(SuggestedItineraryActivity.class).setup().get();
            assertTrue(ScreenText.await(() -> ScreenText.of(screen).contains("Old town in a day")));
            ListView list = screen.findViewById(R.id.itineraryListView);
            // Clicks position 0 through the list's item-click path, passing the child view and
            // adapter id that the listener receives.
            list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
            // The tap must have made the template the current trip as read back from the database,
            // and it must have started the trip screen.
            assertEquals("Old town in a day", Trip.getCurrent(db).name);
            assertEquals("com.velbevik.view.trip.TripActivity", Shadows.shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // the guide database and the trip cache outlive a test
            Trip.clearTemplateShare(RuntimeEnvironment.getApplication());
            // Deleting by Z_PK removes only this test's row and leaves the guide's own template.
            db.delete("ZTRIP", "Z_PK = ?", new String[]{String.valueOf(row)});
        }
    }

    @Test
    public void aTemplatePulledFromTheServerOpensWithItsVisits() {
        DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        // Signs in before the screen is built; the rule's after() clears the user data again.
        VoyageHome.signIn();
        try {
            SuggestedItineraryActivity screen = Robolectric.buildActivity(SuggestedItineraryActivity.class).setup().get();
            // a pull brings the guide's template trips from the server
            SwipeRefreshLayout pull = screen.findViewById(R.id.itineraryRefreshLayout);
            ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pull, "mListener")).onRefresh();
            assertTrue(ScreenText.await(() -> ScreenText.of(screen).contains("Alicante in a day")));
            ListView list = screen.findViewById(R.id.itineraryListView);
            // getPositionForView maps the row that shows the title to its position, so the test
            // does not depend on where the server's template is listed.
            int position = list.getPositionForView(ScreenText.shown(list, "Alicante in a day"));
            list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
            // opened() fails unless the next started activity is TripActivity, then builds that
            // activity from the recorded intent.
            TripActivity trip = ScreenText.opened(screen, TripActivity.class);
            assertTrue(ScreenText.await(() -> ScreenText.of(trip).contains("Santa Barbara Castle")));
            // a visit's sheet offers no delete on a template, and its other rows remove nothing either
            ScreenText.clickable(ScreenText.shown(trip.getWindow().getDecorView(), "Santa Barbara Castle")).performClick();
            // inDialogs also searches each fragment's child fragments, so the visit sheet is found
            // even when a nested fragment shows it.
            List<Fragment> shown = trip.getSupportFragmentManager().getFragments();
            assertTrue(ScreenText.await(() -> ScreenText.dialogShows(shown, "Santa Barbara Castle")
                    && ScreenText.inDialogs(shown, "Santa Barbara Castle").getRootView().findViewById(R.id.deleteRow).getVisibility() == View.GONE));
            // Any row of the sheet other than delete is tapped; on a template this must not remove
            // the visit.
            ScreenText.inDialogs(shown, "Santa Barbara Castle").getRootView().findViewById(R.id.rateItRow).performClick();
            ScreenText.settle();
            // Checked against the latest toast, the tap must not have produced the removal
            // message.
            assertNotEquals("Removed from your itinerary", ShadowToast.getTextOfLatestToast());
        } finally {
            Trip.clearTemplateShare(RuntimeEnvironment.getApplication());
            // The pulled template is removed by its share id, 7101, because its primary key is not
            // known here.
            db.delete("ZTRIP", "ZIDSHARE = ?", new String[]{"7101"});
        }
    }
}
