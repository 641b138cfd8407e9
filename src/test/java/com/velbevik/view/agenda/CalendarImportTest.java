/*
 * Installs DeviceCalendar, an in-memory SQLite ContentProvider, under the calendar authority,
 * grants the calendar permissions and seeds one visible calendar holding one two-hour evening
 * event. The test signs in, opens the voyage, then picks that calendar and that event in the
 * dialogs reached from the itinerary's add-from-calendar entry. The event must then appear both as
 * a voyage row and as the first activity of voyage 201 fetched from the server. It then opens the
 * row's detail and inspects the edit form. Finally it deletes the event from the detail and
 * expects it gone from the rows and from the server.
 */
package com.velbevik.view.agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;

import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.runawaytrips.guides.alicante.R;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.service.ActivityService;
import com.velbevik.view.ScreenText;
import com.velbevik.view.ServerStandIn;
import com.velbevik.view.fragment.base.ItineraryFragment;
import com.velbevik.view.fragment.travel.EventDetailDialog;
import com.velbevik.view.travel.VoyageHome;
import com.velbevik.view.trip.TripPlanTest;

import com.velbevik.view.component.AutoCompleteGooglePlaceEditText;
import com.velbevik.view.fragment.travel.edit.additem.TravelItemEditDialog;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Calendar;

/** From a loaded voyage's "Add to your itinerary": an event of the device's calendar is imported into the voyage, then deleted from its detail. */
@RunWith(RobolectricTestRunner.class)
public class CalendarImportTest {

    @Rule
    public final ServerStandIn server = new ServerStandIn();

    /** The device's calendar provider: its calendars and events tables, as the platform names their columns. */
    public static final class DeviceCalendar extends ContentProvider {
        /**
         * Created in onCreate and held for the provider's lifetime; every query and insert goes to
         * it.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // create(null) opens an in-memory database with no cursor factory, so every run starts
            // with empty tables.
            db = SQLiteDatabase.create(null);
            // Column names follow the CalendarContract column constants, so projections and
            // selections written against CalendarContract match them. "deleted" defaults to 0, so
            // rows inserted without it count as not deleted.
            db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, name TEXT, calendar_timezone TEXT, calendar_color INTEGER, visible INTEGER)");
            db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, description TEXT, eventLocation TEXT,"
                    + " eventColor INTEGER, dtstart INTEGER, dtend INTEGER, duration TEXT, allDay INTEGER, eventTimezone TEXT,"
                    + " eventEndTimezone TEXT, deleted INTEGER DEFAULT 0)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The table is the URI's last path segment: Calendars.CONTENT_URI ends in "calendars"
            // and Events.CONTENT_URI in "events", the two tables created above. No grouping or
            // having clause is applied.
            return db.query(uri.getLastPathSegment(), projection, selection, selectionArgs, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The returned URI carries the new row id as its last segment. SQLiteDatabase.insert
            // returns -1 on failure, which would be appended as "-1".
            return Uri.withAppendedPath(uri, String.valueOf(db.insert(uri.getLastPathSegment(), null, values)));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void anEventOfTheDevicesCalendarIsImportedIntoTheVoyageThenDeletedFromItsDetail() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        VoyageHome.signIn();
        // the device's calendar holds an evening show in the voyage's week, and the user lets the app read it
        Robolectric.buildContentProvider(DeviceCalendar.class).create(CalendarContract.AUTHORITY);
        // Granting both permissions on the application's shadow makes permission checks for
        // reading and writing the calendar succeed.
        Shadows.shadowOf(context).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        ContentValues values = new ContentValues();
        values.put("name", "Holidays");
        values.put("visible", 1);
        // The calendars table is empty here, so the first insert gets row id 1, and the returned
        // URI ends in "1". That segment is parsed back into the event's calendar_id.
        Uri holidays = context.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, values);
        Calendar show = Calendar.getInstance();
        // set() fixes the seconds at 0 but keeps the milliseconds that getInstance() took from the
        // current time, so dtstart is not a whole second.
        show.set(2031, Calendar.MAY, 12, 20, 0, 0);
        values = new ContentValues();
        values.put("calendar_id", Long.parseLong(holidays.getLastPathSegment()));
        values.put("title", "Flamenco show");
        values.put("dtstart", show.getTimeInMillis());
        // 2 * 3600000L = 7,200,000 ms, which puts the end two hours after dtstart.
        values.put("dtend", show.getTimeInMillis() + 2 * 3600000L);
        context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);

        FragmentActivity voyage = (FragmentActivity) VoyageHome.open("Costa Blanca Spring Week");
        ScreenText.shown(voyage.getWindow().getDecorView(), "Add to your itinerary").performClick();
        // Settling lets the itinerary fragment be added before it is looked up. Its tag is
        // Class.toString(), which is "class " followed by the full class name.
        ScreenText.settle();
        voyage.getSupportFragmentManager().findFragmentByTag(ItineraryFragment.class.toString()).getView()
                .findViewById(R.id.addFromCalendarTV).performClick();
        // The first dialog lists calendars by name; choosing one leads to a dialog listing its
        // events, awaited at the next step.
        assertTrue(ScreenText.await(() -> ScreenText.dialogShows(voyage.getSupportFragmentManager().getFragments(), "Holidays")));
        ScreenText.clickable(ScreenText.inDialogs(voyage.getSupportFragmentManager().getFragments(), "Holidays")).performClick();
        assertTrue(ScreenText.await(() -> ScreenText.dialogShows(voyage.getSupportFragmentManager().getFragments(), "Flamenco show")));
        ScreenText.clickable(ScreenText.inDialogs(voyage.getSupportFragmentManager().getFragments(), "Flamenco show")).performClick();

        // stored on the server as the voyage's activity, and shown in the voyage's rows
        assertTrue(ScreenText.await(() -> VoyageHome.rows(voyage).contains("Flamenco show")));
        // The voyage is read back from the server, not from the screen. Index 0 holding the event
        // here, and an empty array after the delete, show it is the voyage's one activity.
        JSONObject stored = new JSONObject(ActivityService.fetchVoyage(201, -1, context).data).getJSONObject("voyage");
        assertEquals("Flamenco show", stored.getJSONArray("activities").getJSONObject(0).getString("name"));

        // the user's own activity: its row opens its detail, whose delete removes it from the server and the rows
        RecyclerView rows = voyage.findViewById(R.id.voyageRV);
        // Scrolls row by row until the event's text is attached to the window, stopping at the
        // adapter's item count; if the text never shows, shown() returns null at the click below.
        for (int i = 0; i < rows.getAdapter().getItemCount() && ScreenText.shown(voyage.getWindow().getDecorView(), "Flamenco show") == null; i++) {
            rows.scrollToPosition(i);
            ScreenText.settle();
        }
        ScreenText.clickable(ScreenText.shown(voyage.getWindow().getDecorView(), "Flamenco show")).performClick();
        assertTrue(ScreenText.await(() -> voyage.getSupportFragmentManager().findFragmentByTag(EventDetailDialog.class.toString()) != null));
        View detail = voyage.getSupportFragmentManager().findFragmentByTag(EventDetailDialog.class.toString()).getView();
        ScreenText.settle();
        // A height above zero checks that Edit and Back are laid out, not merely present in the
        // view tree.
        assertTrue(ScreenText.shown(detail, "Edit").getHeight() > 0 && ScreenText.shown(detail, "Back").getHeight() > 0);
        // its Edit opens its form, whose fields say what they take and whose delete says Delete
        ScreenText.clickable(ScreenText.shown(detail, "Edit")).performClick();
        ScreenText.settle();
        // The edit form is looked up in the detail dialog's child fragment manager, because that
        // is where the detail adds it, not in the activity's manager.
        androidx.fragment.app.DialogFragment edit = (androidx.fragment.app.DialogFragment) voyage.getSupportFragmentManager()
                .findFragmentByTag(EventDetailDialog.class.toString()).getChildFragmentManager().findFragmentByTag(TravelItemEditDialog.class.toString());
        View form = edit.getDialog().getWindow().getDecorView();
        // Both existence and isShown are awaited, because Delete can be in the form's tree before
        // it is displayed.
        assertTrue(ScreenText.await(() -> ScreenText.shown(form, "Delete") != null && ScreenText.shown(form, "Delete").isShown()));
        assertEquals("Venue", ((AutoCompleteGooglePlaceEditText) form.findViewById(R.id.venueET)).getHint().toString());
        assertNotNull(TripPlanTest.fieldSaying(form, "Name"));
        assertNotNull(TripPlanTest.fieldSaying(form, "Note"));
        // Dismissing the form returns to the detail, whose own Delete is searched in the detail's
        // view below.
        edit.dismiss();
        ScreenText.settle();
        View delete = ScreenText.shown(detail, "Delete");
        assertTrue(delete.isShown());
        ScreenText.clickable(delete).performClick();
        assertTrue(ScreenText.await(() -> !VoyageHome.rows(voyage).contains("Flamenco show")));
        // After the delete the server's activities array must be empty; the rows check above only
        // covers the screen.
        stored = new JSONObject(ActivityService.fetchVoyage(201, -1, context).data).getJSONObject("voyage");
        assertEquals(0, stored.getJSONArray("activities").length());
    }
}
