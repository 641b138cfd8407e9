package com.velbevik.view.trip;

import com.velbevik.view.travel.VoyageHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.ListView;

import com.runawaytrips.guides.alicante.R;
import com.velbevik.Navigator;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.Trip;
import com.velbevik.view.ScreenText;
import com.velbevik.view.ServerStandIn;
import com.velbevik.view.guide.GuideActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Loading an itinerary saved online: from the trip screen's online options, the saved trip comes back as the trip. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h640dp") // the day's page is short on the default screen
public class LoadTripTest {

    @Rule
    public final ServerStandIn server = new ServerStandIn();

    @Test
    public void anItinerarySavedOnlineLoadsBackAsTheTrip() {
        Context context = RuntimeEnvironment.getApplication();
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        VoyageHome.signIn();
        GuideActivity home = Robolectric.buildActivity(GuideActivity.class).setup().get();
        // the user's trip, with the castle, was saved online; since then the castle left the trip on the phone
        db.insert("ZVISIT", TripPlanTest.firstDayVisit(db, 1001, 1, 1));
        assertEquals(1, TripSync.saveItinerary(db));
        db.delete("ZVISIT", "ZTRIP = ?", new String[]{String.valueOf(Trip.getMainTrip(db).pk)});

        Navigator.openTrip(home);
        TripActivity trip = TripPlanTest.next(home, TripActivity.class);
        ScreenText.settle();
        trip.findViewById(R.id.onlineBtn).performClick();
        assertTrue(ScreenText.await(() -> TripPlanTest.tapInDialogs(trip.getSupportFragmentManager().getFragments(), "Load an itinerary", false)));
        LoadTripActivity load = TripPlanTest.next(trip, LoadTripActivity.class);
        ListView list = load.findViewById(R.id.loadTripListView);
        assertTrue(ScreenText.await(() -> list.getCount() == 1));
        list.performItemClick(list.getChildAt(0), 0, 0);
        TripActivity loaded = TripPlanTest.next(load, TripActivity.class);
        assertTrue(ScreenText.await(() -> ScreenText.of(loaded).contains("Santa Barbara Castle")));
    }
}
