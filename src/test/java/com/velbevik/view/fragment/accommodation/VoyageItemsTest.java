/*
 * Drives the voyage screen's add-to-itinerary choices to add an accommodation, a car and a
 * transfer. Each form is filled by hand and given its Place through onPlaceSelected, not through a
 * search. The test then checks the voyage's rows and the voyage 201 JSON fetched from the server.
 * It also opens the accommodation's place dialog, closes and reopens the transfer's detail, edits
 * its drop-off, and deletes the car, leaving the transfer as the one transport. openItinerary and
 * addTransport rely on ScreenText.settle so each fragment is attached before it is looked up by
 * tag.
 */
package com.velbevik.view.fragment.accommodation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.runawaytrips.guides.alicante.R;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.service.ActivityService;
import com.velbevik.view.ScreenText;
import com.velbevik.view.ServerStandIn;
import com.velbevik.view.travel.VoyageHome;
import com.velbevik.view.fragment.base.ItineraryFragment;
import com.velbevik.view.fragment.detail.PoiDialogFragment;
import com.velbevik.view.fragment.travel.TransferDialog;
import com.velbevik.view.fragment.travel.TransportDialogFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

/**
 * From a loaded voyage's menu: an accommodation, a car and a transfer are added through their forms, saved on the server and
 * shown in the voyage's rows (the accommodation's row opens its place); the transfer is then edited from its detail. The places are the ones the place search hands back
 * (the platform geocoder has no service under Robolectric).
 */
@RunWith(RobolectricTestRunner.class)
public class VoyageItemsTest {

    @Rule
    public final ServerStandIn server = new ServerStandIn();

    @Test
    public void anAccommodationACarAndATransferAreAddedShownAndEdited() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        VoyageHome.signIn();
        FragmentActivity voyage = (FragmentActivity) VoyageHome.open("Costa Blanca Spring Week");
        // Each Place takes a name, an address and coordinates; the remaining arguments are passed
        // as they stand.
        Place airport = new Place("Alicante Airport", "Carretera del Altet, 03195 El Altet, Spain", new LatLng(38.282, -0.558), null, null, 60);
        Place hotel = new Place("Hotel Miramar", "Avenida de Elche 5, 03008 Alicante, Spain", new LatLng(38.337, -0.489), null, null, 60);

        // an accommodation
        Fragment itinerary = openItinerary(voyage, R.id.addAccommodationTV);
        // The accommodation dialog is a child of the itinerary fragment, and the search form is a
        // child of that dialog, so each lookup uses the parent's child manager.
        Fragment add = itinerary.getChildFragmentManager().findFragmentByTag(AddAccommodationDialog.class.toString());
        SearchAccommodationFragment search = (SearchAccommodationFragment) add.getChildFragmentManager()
                .findFragmentByTag(SearchAccommodationFragment.class.toString());
        // the search field shows, its place's details wait in their block, hidden till a place is found
        assertTrue(search.depCityField.getHeight() > 0 && !search.addressField.isShown());
        // The field is clicked and the looper settled before onPlaceSelected is called, in the
        // order the user's search would take; the request code is passed as it stands.
        search.depCityField.editText.performClick();
        ScreenText.settle();
        search.onPlaceSelected(1437, hotel);
        ScreenText.clickable(ScreenText.shown(add.getView(), "Add")).performClick();
        assertTrue(ScreenText.await(() -> VoyageHome.rows(voyage).contains("Hotel Miramar")));
        // its row opens its place's page
        RecyclerView rows = voyage.findViewById(R.id.voyageRV);
        // Scrolls one position at a time until the hotel's row is on screen, bounded by the
        // adapter's item count.
        for (int i = 0; i < rows.getAdapter().getItemCount() && ScreenText.shown(voyage.getWindow().getDecorView(), "Hotel Miramar") == null; i++) {
            rows.scrollToPosition(i);
            ScreenText.settle();
        }
        ScreenText.clickable(ScreenText.shown(voyage.getWindow().getDecorView(), "Hotel Miramar")).performClick();
        // The place dialog is recognised by showing the hotel's address.
        assertTrue(ScreenText.await(() -> ScreenText.dialogShows(voyage.getSupportFragmentManager().getFragments(), "Avenida de Elche 5, 03008 Alicante, Spain")));
        ((DialogFragment) voyage.getSupportFragmentManager().findFragmentByTag(PoiDialogFragment.class.getName())).dismiss();

        // a car, then a transfer
        addTransport(voyage, R.id.addTransportTV, "Costa Cars", airport, null);
        // The car's row is recognised by the town in the airport's address.
        assertTrue(ScreenText.await(() -> VoyageHome.rows(voyage).contains("El Altet")));
        addTransport(voyage, R.id.addTransferTV, "Sunway Transfers", airport, hotel);
        assertTrue(ScreenText.await(() -> VoyageHome.rows(voyage).contains("Alicante Airport")));
        // The server keeps the add order: the car at index 0 and the transfer at index 1.
        JSONObject stored = new JSONObject(ActivityService.fetchVoyage(201, -1, context).data).getJSONObject("voyage");
        assertEquals("Hotel Miramar", stored.getJSONArray("accommodations").getJSONObject(0).getString("name"));
        JSONArray transports = stored.getJSONArray("transports");
        assertEquals("Costa Cars", transports.getJSONObject(0).getString("airline_company"));
        // The car's arrival_address equals its pick-up address because addTransport left the
        // same-as-pick-up switch on.
        assertEquals("Carretera del Altet, 03195 El Altet, Spain", transports.getJSONObject(0).getString("arrival_address"));
        assertEquals("Sunway Transfers", transports.getJSONObject(1).getString("airline_company"));

        // the transfer's row opens its detail, which Back closes, and whose edit saves a new drop-off
        ScreenText.clickable(ScreenText.shown(voyage.getWindow().getDecorView(), "Alicante Airport")).performClick();
        assertTrue(ScreenText.await(() -> voyage.getSupportFragmentManager().findFragmentByTag(TransferDialog.class.toString()) != null));
        // the details scroll, so Back has its height below the rest
        assertTrue(ScreenText.shown(voyage.getSupportFragmentManager().findFragmentByTag(TransferDialog.class.toString()).getView(), "Back").getHeight() > 0);
        ScreenText.shown(voyage.getSupportFragmentManager().findFragmentByTag(TransferDialog.class.toString()).getView(), "Back").performClick();
        // Awaiting a null lookup confirms that Back removed the dialog before the row is clicked
        // again.
        assertTrue(ScreenText.await(() -> voyage.getSupportFragmentManager().findFragmentByTag(TransferDialog.class.toString()) == null));
        ScreenText.clickable(ScreenText.shown(voyage.getWindow().getDecorView(), "Alicante Airport")).performClick();
        assertTrue(ScreenText.await(() -> voyage.getSupportFragmentManager().findFragmentByTag(TransferDialog.class.toString()) != null));
        Fragment transfer = voyage.getSupportFragmentManager().findFragmentByTag(TransferDialog.class.toString());
        ScreenText.clickable(ScreenText.shown(transfer.getView(), "Edit")).performClick();
        ScreenText.settle();
        // The transfer is edited in an AddCarDialog added to the transfer detail's child manager,
        // the same form type used to add it.
        Fragment edit = transfer.getChildFragmentManager().findFragmentByTag(AddCarDialog.class.toString());
        TransportFormFragment form = (TransportFormFragment) edit.getChildFragmentManager().findFragmentByTag(TransportFormFragment.class.toString());
        // the stored transfer's form offers its Delete
        assertEquals(android.view.View.VISIBLE, form.getView().findViewById(R.id.waitingDeleteBtn).getVisibility());
        form.arrivalAddressField.editText.performClick();
        ScreenText.settle();
        // The new drop-off replaces the hotel given when the transfer was added.
        form.onPlaceSelected(4537, new Place("Hotel Almirante", "Avenida Niza 38, 03540 Alicante, Spain", new LatLng(38.36, -0.43), null, null, 60));
        edit.getView().findViewById(R.id.waitingValidationBtn).performClick();
        assertTrue(ScreenText.await(() -> VoyageHome.rows(voyage).contains("Hotel Almirante")));
        stored = new JSONObject(ActivityService.fetchVoyage(201, -1, context).data).getJSONObject("voyage");
        // The new drop-off is stored as arrival_airport of the transfer, still at index 1.
        assertEquals("Hotel Almirante", stored.getJSONArray("transports").getJSONObject(1).getString("arrival_airport"));
        // the car's row (its pick-up time) opens its detail, whose Delete deletes the car
        for (int i = 0; i < rows.getAdapter().getItemCount() && ScreenText.shown(voyage.getWindow().getDecorView(), "10:00 AM") == null; i++) {
            rows.scrollToPosition(i);
            ScreenText.settle();
        }
        ScreenText.clickable(ScreenText.shown(voyage.getWindow().getDecorView(), "10:00 AM")).performClick();
        assertTrue(ScreenText.await(() -> voyage.getSupportFragmentManager().findFragmentByTag(TransportDialogFragment.class.toString()) != null));
        assertTrue(ScreenText.shown(voyage.getSupportFragmentManager().findFragmentByTag(TransportDialogFragment.class.toString()).getView(), "Delete").getHeight() > 0);
        ScreenText.clickable(ScreenText.shown(voyage.getSupportFragmentManager().findFragmentByTag(TransportDialogFragment.class.toString()).getView(), "Delete")).performClick();
        assertTrue(ScreenText.await(() -> voyage.getSupportFragmentManager().findFragmentByTag(TransportDialogFragment.class.toString()) == null));
        transports = new JSONObject(ActivityService.fetchVoyage(201, -1, context).data).getJSONObject("voyage").getJSONArray("transports");
        // After the car is deleted one transport is left, and it is the transfer, now at index 0.
        assertEquals(1, transports.length());
        assertEquals("Sunway Transfers", transports.getJSONObject(0).getString("airline_company"));
    }

    /** The voyage menu's item opens the choice of what to add; one choice opens its form. */
    private static Fragment openItinerary(FragmentActivity voyage, int choice) {
        ScreenText.shown(voyage.getWindow().getDecorView(), "Add to your itinerary").performClick();
        ScreenText.settle();
        Fragment itinerary = voyage.getSupportFragmentManager().findFragmentByTag(ItineraryFragment.class.toString());
        itinerary.getView().findViewById(choice).performClick();
        ScreenText.settle();
        return itinerary;
    }

    /**
     * A null destination means a car: the drop-off stays the pick-up place and the same-as-pick-up
     * row is tested instead.
     */
    private static void addTransport(FragmentActivity voyage, int choice, String company, Place from, Place to) {
        Fragment car = openItinerary(voyage, choice).getChildFragmentManager().findFragmentByTag(AddCarDialog.class.toString());
        TransportFormFragment form = (TransportFormFragment) car.getChildFragmentManager().findFragmentByTag(TransportFormFragment.class.toString());
        form.nameField.setText(company);
        form.departureAddressField.editText.performClick();
        ScreenText.settle();
        // The pick-up place goes through onPlaceSelected with its request code as it stands, after
        // the field is clicked.
        form.onPlaceSelected(4437, from);
        if (to != null) {
            form.arrivalAddressField.editText.performClick();
            ScreenText.settle();
            form.onPlaceSelected(4537, to);
        } else {
            // the car is dropped off where it is picked up: the switch starts on and hides the drop-off field,
            // the row turns it off (the field shows) and on again (it hides)
            assertFalse(form.arrivalAddressField.isShown());
            // the row shows with its height, and a car has no train's seat and class
            assertTrue(ScreenText.shown(car.getView(), "Same as pick up").getHeight() > 0 && !form.seatNumberField.isShown());
            ScreenText.clickable(ScreenText.shown(car.getView(), "Same as pick up")).performClick();
            assertTrue(form.arrivalAddressField.isShown());
            ScreenText.clickable(ScreenText.shown(car.getView(), "Same as pick up")).performClick();
            assertTrue(form.sameAsPickUpSwitch.isChecked());
            assertFalse(form.arrivalAddressField.isShown());
        }
        Calendar day = Calendar.getInstance();
        day.set(2031, Calendar.MAY, 11, 10, 0, 0);
        // The end is day + 3 * 86400000L = day + 259,200,000 ms, three days after the start at
        // 10:00; the final argument is passed as it stands.
        form.dateFragment.setDates(day.getTimeInMillis(), day.getTimeInMillis() + 3 * 86400000L, true, voyage);
        // Validation submits the form; the caller awaits the resulting row, since saving completes
        // after the click.
        car.getView().findViewById(R.id.waitingValidationBtn).performClick();
    }
}
