/*
 * Drives the flight search from a voyage's menu under Robolectric. For each test, the
 * flight-schedule endpoint points at a local FlightScheduleServer loaded from a stub file.
 * openSearch opens the search, picks Vueling from the airline suggestions and types the flight
 * number, and each test then presses the validation button on the search's parent fragment. The
 * first test checks the found flight, the voyage row and its status, the voyage data read back
 * through ActivityService, and the details' Edit. The second checks the message shown for an empty
 * number.
 */
package com.velbevik.view.fragment.flight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.runawaytrips.guides.alicante.R;
import com.velbevik.config.ApiEndpoints;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.service.ActivityService;
import com.velbevik.view.ScreenText;
import com.velbevik.view.ServerStandIn;
import com.velbevik.view.travel.VoyageHome;
import com.velbevik.view.fragment.base.ItineraryFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Calendar;

import flightschedules.FlightScheduleServer;

/**
 * From a loaded voyage's menu, a flight is searched by airline, number and date in the flight-schedule stand-in and added to
 * the voyage, whose row shows its status; a search without a flight number finds nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class FlightSearchTest {

    @Rule
    public final ServerStandIn server = new ServerStandIn();
    /**
     * Set in startSchedules and used in stopSchedules; schedulesUrl keeps the endpoint value the
     * test replaced.
     */
    private FlightScheduleServer schedules;
    private String schedulesUrl;

    @Before
    public void startSchedules() throws Exception {
        schedules = FlightScheduleServer.start(0, new File("stubs/flightschedules/schedules.json"));
        // ApiEndpoints.flightSchedulesUrl is static and shared, so its previous value is saved
        // before being overwritten. stopSchedules restores it, so later tests do not reach this
        // test's server.
        schedulesUrl = ApiEndpoints.flightSchedulesUrl;
        ApiEndpoints.flightSchedulesUrl = schedules.url;
    }

    @After
    public void stopSchedules() {
        ApiEndpoints.flightSchedulesUrl = schedulesUrl;
        // The endpoint is put back first, and only then is the server stopped.
        schedules.stop();
    }

    @Test
    public void aFlightFoundByAirlineNumberAndDateIsAddedToTheVoyage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        VoyageHome.signIn();
        FragmentActivity voyage = (FragmentActivity) VoyageHome.open("Costa Blanca Spring Week");
        FlightSearchFragment search = openSearch(voyage, "1471");
        // The time set here is noon, yet the departure asserted below is 18:40, which comes from
        // the schedule data rather than from this calendar.
        Calendar day = Calendar.getInstance();
        day.set(2031, Calendar.MAY, 16, 12, 0, 0);
        search.onDateChanged(day.getTimeInMillis(), false);
        // The validation button is on the parent fragment's view, not on the search fragment's
        // own.
        search.getParentFragment().getView().findViewById(R.id.waitingValidationBtn).performClick();
        // A found flight shows as a FlightDialog among the search's child fragments.
        assertTrue(ScreenText.await(() -> search.getChildFragmentManager().findFragmentByTag(FlightDialog.class.toString()) != null));
        Fragment found = search.getChildFragmentManager().findFragmentByTag(FlightDialog.class.toString());
        ScreenText.settle();
        assertEquals("VY 1471 Alicante (ALC) - Barcelona (BCN) 18:40", ((TextView) found.getView().findViewById(R.id.flightRouteTV)).getText().toString());
        ScreenText.clickable(ScreenText.shown(found.getView(), "Add")).performClick();
        // The voyage's rows are polled until the new flight's arrival city appears.
        assertTrue(ScreenText.await(() -> VoyageHome.rows(voyage).contains("Barcelona")));
        // the server follows the flight's status: the row shows it
        assertTrue(VoyageHome.rows(voyage).toString(), VoyageHome.rows(voyage).contains(voyage.getString(R.string.On_Time)));
        // The voyage is read back from the server; its first transport must be the added flight,
        // numbered as airline code plus number, departing on the searched day at the scheduled
        // time.
        JSONObject flight = new JSONObject(ActivityService.fetchVoyage(201, -1, context).data).getJSONObject("voyage")
                .getJSONArray("transports").getJSONObject(0);
        assertEquals("VY 1471", flight.getString("transport_number"));
        assertEquals("2031-05-16T18:40:00", flight.getString("departure"));
        // the user's own flight: its details' Edit opens the flight's form
        RecyclerView rows = voyage.findViewById(R.id.voyageRV);
        // Rows are scrolled one position at a time until the flight's text is on screen. The main
        // looper is idled after each scroll so the RecyclerView lays out the new position.
        for (int i = 0; ScreenText.shown(voyage.getWindow().getDecorView(), "VY 1471") == null; i++) {
            rows.scrollToPosition(i);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        ScreenText.clickable(ScreenText.shown(voyage.getWindow().getDecorView(), "VY 1471")).performClick();
        // The details fragment is found by type among the activity's fragments; the wait requires
        // one that has a view, and then the first of that type is taken.
        assertTrue(ScreenText.await(() -> voyage.getSupportFragmentManager().getFragments().stream().anyMatch(f ->
                f instanceof com.velbevik.view.fragment.travel.FlightDetailFragment && f.getView() != null)));
        Fragment details = voyage.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof com.velbevik.view.fragment.travel.FlightDetailFragment).findFirst().get();
        ScreenText.shown(details.getView(), "Edit").performClick();
        // Edit must open AddCarDialog as a child of the details fragment.
        assertTrue(ScreenText.await(() -> details.getChildFragmentManager().findFragmentByTag(
                com.velbevik.view.fragment.accommodation.AddCarDialog.class.toString()) != null));
    }

    @Test
    public void aSearchWithoutAFlightNumberFindsNoFlight() throws Exception {
        FragmentActivity voyage = (FragmentActivity) VoyageHome.open("Costa Blanca Spring Week");
        // The number stays empty, so validation shows the flight-number message instead of a
        // FlightDialog.
        FlightSearchFragment search = openSearch(voyage, "");
        search.getParentFragment().getView().findViewById(R.id.waitingValidationBtn).performClick();
        assertTrue(ScreenText.await(() -> ScreenText.dialogShows(voyage.getSupportFragmentManager().getFragments(),
                voyage.getString(R.string.Please_verify_your_flight_number_and_airline_information))));
    }

    /** The voyage menu's "Add to your itinerary", then Flight; the airline is picked among the suggestions for what is typed. */
    private static FlightSearchFragment openSearch(FragmentActivity voyage, String number) {
        // Each tap is followed by settle, so the fragment it adds exists before it is looked up by
        // its tag.
        ScreenText.shown(voyage.getWindow().getDecorView(), "Add to your itinerary").performClick();
        ScreenText.settle();
        Fragment itinerary = voyage.getSupportFragmentManager().findFragmentByTag(ItineraryFragment.class.toString());
        itinerary.getView().findViewById(R.id.addFlightTV).performClick();
        ScreenText.settle();
        // The search is nested two levels down: ItineraryFragment holds FlightSearchPanel, which
        // holds FlightSearchFragment.
        Fragment panel = itinerary.getChildFragmentManager().findFragmentByTag(FlightSearchPanel.class.toString());
        FlightSearchFragment search = (FlightSearchFragment) panel.getChildFragmentManager().findFragmentByTag(FlightSearchFragment.class.toString());
        // Typing part of a name starts the suggestions. The wait requires exactly one match, so
        // the row bound below is Vueling's.
        search.airlineEditText.setText("Vue");
        assertTrue(ScreenText.await(() -> search.recyclerView.getVisibility() == View.VISIBLE && search.recyclerView.getAdapter().getItemCount() == 1));
        // the suggestion's row, as the list binds it (the nested dialog's list is not laid out under Robolectric)
        RecyclerView.Adapter<RecyclerView.ViewHolder> suggestions = search.recyclerView.getAdapter();
        RecyclerView.ViewHolder row = suggestions.createViewHolder(search.recyclerView, suggestions.getItemViewType(0));
        suggestions.bindViewHolder(row, 0);
        assertEquals("Vueling", ((TextView) row.itemView.findViewById(R.id.airLineNameTV)).getText().toString());
        // Clicking the bound row picks the airline as a tap would, and the number is typed only
        // afterwards.
        row.itemView.performClick();
        search.flightNumberEditText.setText(number);
        ScreenText.settle();
        return search;
    }
}
