/*
 * Robolectric tests that drive the guide's screens by tapping shown views, then check the trip's
 * rows in the ZVISIT, ZPOI and ZSUBJECT tables through the DatabaseHelper singleton. Each test
 * moves through screens with next, which takes the intent the current activity started, checks
 * that the manifest resolves it to the expected class and builds that activity from it.
 * openUsersTrip and menu give most tests a common start: a castle visit on day one and a tap on a
 * floating-menu entry. The database is shared by every test, so leaveTheGuideAsFound rolls back
 * what a test changed, and the test methods run in name order.
 */
package com.velbevik.view.trip;

import static com.velbevik.view.ScreenText.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ListView;

import android.content.ContentValues;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;

import com.runawaytrips.guides.alicante.R;
import com.velbevik.Navigator;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.view.browse.GuideBrowserListActivity;
import com.velbevik.view.component.calendar.TowDateFragment;

import androidx.fragment.app.Fragment;

import java.util.List;
import com.velbevik.guide.Trip;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.ScreenText;
import com.velbevik.view.SuggestedItineraryActivity;
import com.velbevik.view.guide.GuideActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Planning a trip from the free guide: the trip screen, adding places, the planner, settings, order and reset. */
@RunWith(RobolectricTestRunner.class)
// The guide database outlives a test, so a test that plans or dates the trip leaves it changed for a later one.
@org.junit.FixMethodOrder(org.junit.runners.MethodSorters.NAME_ASCENDING)
public class TripPlanTest {

    /** The guide home's subject tile lists its places; the place's page adds it to the itinerary. */
    public static void addFromItsPage(GuideActivity home, String subject, String place) {
        // listOf has already asserted that the place's text is shown, so the shown lookup below
        // finds a view to tap.
        GuideBrowserListActivity list = listOf(home, subject, place);
        // The add button is then looked for among the list activity's own fragments, so the
        // place's page opens as one of that activity's dialogs rather than as a new screen.
        ScreenText.clickable(shown(list.getWindow().getDecorView(), place)).performClick();
        // The button is looked up a second time on the next line because the lookup inside the
        // lambda only produces the boolean that is asserted.
        assertTrue(ScreenText.await(() -> ScreenText.inDialogs(list.getSupportFragmentManager().getFragments(), "Add to your itinerary") != null));
        ScreenText.inDialogs(list.getSupportFragmentManager().getFragments(), "Add to your itinerary").performClick();
    }

    /** The guide home's subject tile opens its list, which lists the place. */
    private static GuideBrowserListActivity listOf(GuideActivity home, String subject, String place) {
        // The tile is the parent of its label, so the label has to be shown before its parent can
        // be found and tapped.
        assertTrue(ScreenText.await(() -> ScreenText.of(home).contains(subject)));
        ((View) shown(home.getWindow().getDecorView(), subject).getParent()).performClick();
        // A tile that started any screen other than the subject list fails here on the class-name
        // assertion inside next.
        GuideBrowserListActivity list = next(home, GuideBrowserListActivity.class);
        // The place may only appear after the list has loaded, so the check goes through await,
        // not a one-off read.
        assertTrue(ScreenText.await(() -> ScreenText.of(list).contains(place)));
        return list;
    }

    /** The next screen the activity opens, built from its intent once the manifest resolves it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        // peekNextStartedActivity leaves the intent queued. getNextStartedActivity on the next
        // line removes it, so a later next on the same activity sees the following start instead
        // of this one again.
        assertTrue(ScreenText.await(() -> Shadows.shadowOf(from).peekNextStartedActivity() != null));
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        // Resolving through the package manager makes the test fail when the manifest does not
        // declare the target, and the assertion message then names the component.
        ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertNotNull(intent.getComponent() + " is declared", resolved);
        // The resolved class, not just the intent's component, must be the expected type. A screen
        // opened through an alias or a wrong class therefore fails here, before it is built.
        assertEquals(type.getName(), resolved.activityInfo.name);
        // The activity is built from the started intent so that it gets its extras, and setup
        // takes it through create, start and resume.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Runs after each test in a fixed order: clear the template share, delete the main trip's
     * visits, reset the place flags, set the day count and period back to 1, reload the active
     * trip, drop the private places and the added subjects, and restore the planner's intensity.
     */
    @After
    public void leaveTheGuideAsFound() {
        // the guide database and the trip cache outlive a test
        Trip.clearTemplateShare(RuntimeEnvironment.getApplication());
        DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        Trip main = Trip.getMainTrip(db);
        // Removes every visit of the main trip, including the ones a test seeded with
        // firstDayVisit or made through the screens.
        db.delete("ZVISIT", "ZTRIP = ?", new String[]{String.valueOf(main.pk)});
        ContentValues unused = new ContentValues();
        unused.put("ZUSEDINTRIP", 0);
        unused.put("ZMANUALLYDELETEDFROMTRIP", 0);
        // Only places with one of the two flags set are rewritten, and both flags are set back to
        // 0.
        db.update("ZPOI", "ZUSEDINTRIP = 1 OR ZMANUALLYDELETEDFROMTRIP = 1", unused);
        // Tests that move a visit to day 2, or let the planner build two days, leave the trip
        // longer; this call sets its day number back to 1.
        Trip.setDayNumber(db, 1, main.pk, main.shareId);
        Trip.updatePeriod(1, main.pk, main.shareId, db);
        // The trip is reloaded after the database changes, so the cached active trip matches the
        // reset rows for the next test.
        Trip.loadActiveTrip(db, false);
        // The tests' own places are inserted with ZISPRIVATE=1: the cooking class, its twin and
        // the flat. This removes them together with any private place saved through the form.
        db.delete("ZPOI", "ZISPRIVATE=?", new String[]{"1"});
        // Removes the two subjects the note test adds, found by their types.
        db.delete("ZSUBJECT", "ZTYPE IN (?, ?)", new String[]{"activity", "free_text"});
        // The planner test drags the visit intensity to its maximum; it is put back to 1 here.
        AppPreferences.putFloat("U_DO_INTENSITY", 1f, RuntimeEnvironment.getApplication());
    }

    @Test
    @Config(qualifiers = "h1600dp")
    public void theGuidesSuggestedItineraryBecomesTheTrip() {
        // The qualifier above gives this test a screen 1600dp tall.
        GuideActivity home = Robolectric.buildActivity(GuideActivity.class).setup().get();
        assertTrue(ScreenText.await(() -> ScreenText.of(home).contains("Suggested itineraries")));
        ((View) shown(home.getWindow().getDecorView(), "Suggested itineraries").getParent()).performClick();
        SuggestedItineraryActivity itineraries = next(home, SuggestedItineraryActivity.class);
        assertTrue(ScreenText.await(() -> ScreenText.of(itineraries).contains("Alicante in two days")));
        // The first row is tapped by position, with its child view and id, just as a touch on the
        // list would report them.
        ListView list = itineraries.findViewById(com.runawaytrips.guides.alicante.R.id.itineraryListView);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        // Picking an itinerary starts the trip screen, which must list the itinerary's places.
        TripActivity trip = next(itineraries, TripActivity.class);
        assertTrue(ScreenText.await(() -> ScreenText.of(trip).contains("Santa Barbara Castle")));
        assertTrue(ScreenText.of(trip).contains("Postiguet Beach"));
        // the walk from the castle to the basilica, some 430 m
        assertTrue(ScreenText.await(() -> ScreenText.of(trip).contains(" ~429 m")));
    }

    /** A visit on the first day of the user's trip to the place, in the period at the order; fields may be added before it is inserted. */
    static ContentValues firstDayVisit(DatabaseHelper db, int poi, int period, int order) {
        // Only builds the values and leaves the insert to the caller, so fields such as comments,
        // an optional flag or a booking page can be added first. For example, firstDayVisit(db,
        // 1001, 1, 1) is the castle, first in period 1. The tests use period 2 for an afternoon
        // visit, 3 for an evening one and 8 for the day's hotel.
        ContentValues visit = new ContentValues();
        visit.put("ZTRIP", Trip.getMainTrip(db).pk);
        visit.put("ZPOI", poi);
        visit.put("ZDAYNUMBER", 1);
        visit.put("ZPERIODTYPE", period);
        visit.put("ZORDERINPERIOD", order);
        return visit;
    }

    /** The user's trip, with a visit to the castle on its first day, open on the trip screen. */
    private static TripActivity openUsersTrip(DatabaseHelper db) {
        // The guide home is built first, because Navigator.openTrip needs an activity to start the
        // trip screen from.
        GuideActivity home = Robolectric.buildActivity(GuideActivity.class).setup().get();
        // The castle visit is inserted before the trip screen opens, so the screen's first load
        // already shows it.
        db.insert("ZVISIT", firstDayVisit(db, 1001, 1, 1));
        Navigator.openTrip(home);
        TripActivity trip = next(home, TripActivity.class);
        assertTrue(ScreenText.await(() -> ScreenText.of(trip).contains("Santa Barbara Castle")));
        return trip;
    }

    /** Taps an entry of the trip page's floating menu. */
    private static void menu(TripActivity trip, int entry) {
        // Both views are found before the wait, and the lambda checks them again each time it is
        // called.
        View fab = trip.findViewById(R.id.fabMainBtn);
        View item = trip.findViewById(entry);
        // the entries get their taps once the trip's load has filled the menu
        assertTrue(ScreenText.await(() -> fab.getVisibility() == View.VISIBLE && item.hasOnClickListeners()));
        // The main button opens the menu, then the entry is tapped.
        fab.performClick();
        item.performClick();
    }

    @Test
    public void theTripsNameAndDatesChangeAndStay() {
        // Changes the trip's name and dates in settings, saves, and reads the trip back from the
        // database rather than from the screen.
        DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        TripActivity trip = openUsersTrip(db);
        menu(trip, R.id.fabSettingLL);
        TripSettingActivity settings = next(trip, TripSettingActivity.class);
        ScreenText.settle();
        ((com.velbevik.view.component.EditTextMtrip) settings.findViewById(R.id.yourTripNameET)).setText("Spring in Alicante");
        // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
        long day = 86400000L;
        // Starting ten days from now keeps both dates in the future.
        long start = System.currentTimeMillis() + 10 * day;
        ((TowDateFragment) settings.getSupportFragmentManager().findFragmentById(R.id.dateFragment)).setDates(start, start + 2 * day, true, settings);
        settings.findViewById(R.id.saveBtn).performClick();
        ScreenText.settle();
        // The trip is loaded again from the database, so the name and day count checked are the
        // saved values.
        Trip saved = Trip.loadActiveTrip(db, false);
        assertEquals("Spring in Alicante", saved.name);
        assertEquals(3, (int) saved.getTotalDays());
        // back from the trip the save reopens, the guide's undated subjects still list their places
        next(settings, TripActivity.class);
        // A new guide home is built to check that the dated trip still leaves the subject lists
        // filled.
        GuideActivity home = Robolectric.buildActivity(GuideActivity.class).setup().get();
        listOf(home, "Sights", "Santa Barbara Castle");
        listOf(home, "Hotels", "Hotel Casa del Mar");
    }

    @Test
    public void inEditModeVisitsAndTheHotelAreRemovedUntilDone() {
        DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        // The trip key as a string, for the selection arguments of hasRows.
        String tripPk = String.valueOf(Trip.getMainTrip(db).pk);
        // The hotel visit uses period 8 and is inserted before openUsersTrip adds the castle, so
        // both are on the first day when the screen loads.
        db.insert("ZVISIT", firstDayVisit(db, 1006, 8, 1));
        TripActivity trip = openUsersTrip(db);
        // The edit entry of the floating menu switches the trip page into edit mode.
        menu(trip, R.id.fabEditLL);
        // the edit banner's Done replaces the trip's banner, and the visit and the hotel offer their delete
        View done = trip.findViewById(R.id.doneBtn);
        assertTrue(ScreenText.await(() -> done.isShown() && !trip.findViewById(R.id.onlineBtn).isShown()
                && deleteOf(trip, "Santa Barbara Castle") != null && deleteOf(trip, "Hotel Casa del Mar") != null));
        // Deleting the castle must remove its visit row for this trip.
        deleteOf(trip, "Santa Barbara Castle").performClick();
        assertTrue(ScreenText.await(() -> !db.hasRows("ZVISIT", "ZPOI=1001 AND ZTRIP=?", new String[]{tripPk})));
        // The hotel's delete button is found again through a fresh lookup, and must be shown again
        // after the first deletion.
        assertTrue(ScreenText.await(() -> deleteOf(trip, "Hotel Casa del Mar") != null));
        deleteOf(trip, "Hotel Casa del Mar").performClick();
        assertTrue(ScreenText.await(() -> !db.hasRows("ZVISIT", "ZPOI=1006 AND ZTRIP=?", new String[]{tripPk})));
        // Done leaves edit mode; its button is hidden again and the trip's own banner button comes
        // back.
        done.performClick();
        assertTrue(ScreenText.await(() -> !done.isShown() && trip.findViewById(R.id.onlineBtn).isShown()));
    }

    /** The shown delete button of the trip's row that shows the text; null if none. */
    private static View deleteOf(TripActivity trip, String text) {
        // Starts from the view showing the text, or null when no such view is shown.
        View row = shown(trip.getWindow().getDecorView(), text);
        // findViewById also searches the view itself and its descendants, so the loop stops at the
        // first ancestor whose subtree holds a delete button.
        while (row != null && row.findViewById(R.id.deleteVisitBtn) == null) {
            // The top view's parent is not a View, so the walk ends with null when no ancestor
            // holds the button.
            row = row.getParent() instanceof View ? (View) row.getParent() : null;
        }
        // A row whose delete button exists but is hidden also gives null, so a caller's wait keeps
        // failing until edit mode shows the button.
        return row != null && row.findViewById(R.id.deleteVisitBtn).isShown() ? row.findViewById(R.id.deleteVisitBtn) : null;
    }

    @Test
    public void aResetEmptiesTheTrip() {
        // Resets the trip from settings, confirms in the dialog, and checks both the reopened
        // screen and the visit count.
        DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        TripActivity trip = openUsersTrip(db);
        menu(trip, R.id.fabSettingLL);
        TripSettingActivity settings = next(trip, TripSettingActivity.class);
        settings.findViewById(R.id.resetTripBtn).performClick();
        ScreenText.settle();
        // The dialog is found by the tag it was shown with, which is its class's toString(),
        // including Java's "class " prefix.
        DialogFragment confirm = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag(com.velbevik.view.trip.dialog.TripDeleteDialog.class.toString());
        ((AlertDialog) confirm.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the reset starts the trip screen again.
        TripActivity emptied = next(settings, TripActivity.class);
        ScreenText.settle();
        assertTrue(!ScreenText.of(emptied).contains("Santa Barbara Castle"));
        // try-with-resources closes the cursor, and count(*) always returns one row.
        try (android.database.Cursor visits = db.rawQuery("SELECT count(*) FROM ZVISIT WHERE ZTRIP=?", new String[]{String.valueOf(Trip.getMainTrip(db).pk)})) {
            visits.moveToFirst();
            assertEquals(0, visits.getInt(0));
        }
    }

    /** The text field under root that the label says is for hint; null if none. */
    public static android.widget.EditText fieldSaying(View root, String hint) {
        // Matches a TextInputLayout by its hint. String.valueOf turns a missing hint into "null",
        // which the field hints used here do not equal.
        if (root instanceof TextInputLayout && hint.equals(String.valueOf(((TextInputLayout) root).getHint()))) {
            return ((TextInputLayout) root).getEditText();
        }
        // The instanceof test sits in the loop condition, so a view that is not a group has no
        // children searched. The search is depth-first, and the first match in child order wins.
        for (int i = 0; root instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) root).getChildCount(); i++) {
            android.widget.EditText found = fieldSaying(((android.view.ViewGroup) root).getChildAt(i), hint);
            if (found != null) {
                return found;
            }
        }
        // No field under root has that hint.
        return null;
    }

    /** Taps the row that shows the text in a dialog of the screen's fragments (or theirs); scrolled, the dialog's list shows its last rows. */
    static boolean tapInDialogs(List<Fragment> fragments, String text, boolean scrolled) {
        // The search covers each fragment's own dialog first, then its child fragments, and stops
        // at the first tap.
        for (Fragment fragment : fragments) {
            // Only DialogFragments have a dialog to search; any other fragment is only searched
            // for its children.
            android.app.Dialog dialog = fragment instanceof DialogFragment ? ((DialogFragment) fragment).getDialog() : null;
            androidx.recyclerview.widget.RecyclerView list = dialog != null ? dialog.findViewById(R.id.recyclerViewList) : null;
            // When scrolled is set, the dialog's list is scrolled to its last item, then measured
            // and laid out at its current size. The last rows are then bound and can be found in
            // the view tree in the same call.
            if (scrolled && list != null && list.getAdapter() != null) {
                list.scrollToPosition(list.getAdapter().getItemCount() - 1);
                list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
                list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
            }
            // Only a dialog that is showing is searched.
            View row = dialog != null && dialog.isShowing() ? shown(dialog.getWindow().getDecorView(), text) : null;
            // Climbs from the text to the first view that has a click listener, since the text
            // view itself may not take taps.
            while (row != null && !row.hasOnClickListeners()) {
                row = row.getParent() instanceof View ? (View) row.getParent() : null;
            }
            if (row != null) {
                row.performClick();
                return true;
            }
            // Nested dialog fragments are searched the same way, with the same scrolled setting.
            if (tapInDialogs(fragment.getChildFragmentManager().getFragments(), text, scrolled)) {
                return true;
            }
        }
        // Returns false when nothing was tapped; callers wrap the call in await and assert the
        // result.
        return false;
    }

    @Test
    public void aVisitsSheetOpensItsPlaceAndTheWayThere() {
        DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        TripActivity trip = openUsersTrip(db);
        // The fragment list is taken once and reused for every dialog check in this test.
        List<Fragment> shown = trip.getSupportFragmentManager().getFragments();
        View content = (View) shown(trip.getWindow().getDecorView(), "Santa Barbara Castle").getParent();
        // The title's parent must be the row's content block and be laid out with some height.
        assertTrue(content.getId() == R.id.contentLayoutLL && content.getHeight() > 0);
        // a tap on the visit opens its sheet, named after the place; the trip's list takes its rows
        ScreenText.clickable(shown(trip.getWindow().getDecorView(), "Santa Barbara Castle")).performClick();
        // The sheet that opens is titled with the place's name.
        assertTrue(ScreenText.await(() -> ScreenText.dialogShows(shown, "Santa Barbara Castle")));
        // The Directions entry must be laid out with a height before it is tapped.
        assertTrue(ScreenText.await(() -> ScreenText.inDialogs(shown, "Directions").getHeight() > 0));
        assertTrue(ScreenText.await(() -> tapInDialogs(shown, "Directions", false)));
        // Directions leads to a dialog that shows "My position".
        assertTrue(ScreenText.await(() -> ScreenText.dialogShows(shown, "My position")));
        // The visit is tapped again so that its sheet opens once more, this time for More info.
        ScreenText.clickable(shown(trip.getWindow().getDecorView(), "Santa Barbara Castle")).performClick();
        assertTrue(ScreenText.await(() -> tapInDialogs(shown, "More info", false)));
        // More info shows a dialog offering "Suggest a correction".
        assertTrue(ScreenText.await(() -> ScreenText.dialogShows(shown, "Suggest a correction")));
    }

    @Test
    @Config(qualifiers = "h1600dp")
    public void theDaysActivityNoteAndOptionalVisitShowAndTakeTheirTaps() {
        // Adds an activity and a free-text note to the first day, plus an optional afternoon beach
        // visit, then checks the rows and their taps.
        DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        // an activity and a free text of the guide's content (their subjects' types), on the first day after the castle
        String[] types = {"activity", "free_text"};
        // Pass 0 makes subject 399 of type activity with place 1999 at order 2. Pass 1 makes
        // subject 398 of type free_text with place 1998 at order 3. Both follow the castle at
        // order 1.
        for (int i = 0; i < 2; i++) {
            ContentValues subject = new ContentValues();
            subject.put("ZIDMTRIP", 399 - i);
            subject.put("ZTYPE", types[i]);
            subject.put("ZISACTIVE", 1);
            db.insert("ZSUBJECT", subject);
            ContentValues place = new ContentValues();
            place.put("ZIDMTRIP", 1999 - i);
            // Both places carry the same name; the two rows are told apart by their comments,
            // "Bring water activity" and "Bring water free_text".
            place.put("ZNAME", "Cooking class");
            place.put("ZSUBJECT", 399 - i);
            place.put("ZCITY", 201);
            place.put("ZISACTIVE", 1);
            place.put("ZHIDDEN", 0);
            // ZISPRIVATE=1 lets the cleanup after the test delete these places.
            place.put("ZISPRIVATE", 1);
            db.insert("ZPOI", place);
            ContentValues visit = firstDayVisit(db, 1999 - i, 1, 2 + i);
            visit.put("ZCOMMENTS", "Bring water " + types[i]);
            db.insert("ZVISIT", visit);
        }
        // and, in the afternoon, the beach, a visit the agency's trip marks optional, with its booking page
        ContentValues optional = firstDayVisit(db, 1003, 2, 1);
        optional.put("ZISOPTIONEL", 1);
        optional.put("ZBOOKING_URL", "https://tickets.example/postiguet");
        db.insert("ZVISIT", optional);
        // openUsersTrip inserts the castle after these rows, then opens the trip screen.
        TripActivity trip = openUsersTrip(db);
        assertTrue(ScreenText.await(() -> shown(trip.getWindow().getDecorView(), "Cooking class") != null));
        // the row's content block holds its title and takes the tap that opens the visit's sheet
        View content = (View) shown(trip.getWindow().getDecorView(), "Cooking class").getParent();
        assertTrue(content.getId() == R.id.contentLayoutLL && content.getHeight() > 0);
        // so does the free text's, which shows its note
        View note = (View) shown(trip.getWindow().getDecorView(), "Bring water free_text").getParent();
        assertTrue(note.getId() == R.id.contentLayoutLL && note.getHeight() > 0);
        // Tapping the content block opens a sheet titled with the place's name.
        content.performClick();
        assertTrue(ScreenText.await(() -> ScreenText.dialogShows(trip.getSupportFragmentManager().getFragments(), "Cooking class")));
        // the optional visit's Booking opens its booking page
        View booking = shown(trip.getWindow().getDecorView(), "Postiguet Beach");
        // Climbs from the beach's title until an ancestor contains the row's booking button.
        while (booking.findViewById(R.id.book_optional_btn) == null) {
            booking = (View) booking.getParent();
        }
        booking = booking.findViewById(R.id.book_optional_btn);
        // The button must read "Booking" and be laid out before it is tapped.
        assertEquals("Booking", ((android.widget.TextView) booking).getText().toString());
        assertTrue(booking.isShown() && booking.getHeight() > 0);
        booking.performClick();
        // The tap must add a WebPageOpener fragment to the trip screen.
        assertTrue(ScreenText.await(() -> trip.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof com.velbevik.view.web.WebPageOpener)));
    }

    @Test
    public void placesAreAddedFromTheAddDialogsList() {
        // Adds two sights from the add dialog's list and checks that both got a visit row.
        DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        TripActivity trip = openUsersTrip(db);
        // The add entry of the floating menu opens a dialog of periods, then one of subjects.
        menu(trip, R.id.fabAddLL);
        // the add dialog lists the guide's periods, then the subjects to take places from
        assertTrue(ScreenText.await(() -> tapInDialogs(trip.getSupportFragmentManager().getFragments(), "Afternoon", false)));
        // Sights is searched with scrolled set, so the last rows of the subject list are laid out
        // before the search.
        assertTrue(ScreenText.await(() -> tapInDialogs(trip.getSupportFragmentManager().getFragments(), "Sights", true)));
        // Picking a subject starts its list screen from the trip screen.
        GuideBrowserListActivity list = next(trip, GuideBrowserListActivity.class);
        assertTrue(ScreenText.await(() -> ScreenText.of(list).contains("Explanada de Espana")));
        for (String place : new String[]{"Explanada de Espana", "Basilica of Santa Maria"}) {
            View row = shown(list.getWindow().getDecorView(), place);
            // Climbs from each place's title to the ancestor holding its add toggle.
            while (row.findViewById(R.id.addToPoiListTB) == null) {
                row = (View) row.getParent();
            }
            row.findViewById(R.id.addToPoiListTB).performClick();
            // The add is left to settle before the next place is tapped.
            ScreenText.settle();
        }
        // Both places must have a visit in the main trip.
        try (android.database.Cursor visits = db.rawQuery("SELECT count(*) FROM ZVISIT WHERE ZTRIP=? AND ZPOI IN (1002, 1004)",
                new String[]{String.valueOf(Trip.getMainTrip(db).pk)})) {
            visits.moveToFirst();
            assertEquals(2, visits.getInt(0));
        }
    }

    @Test
    public void thePlannerFillsATwoDayTripFromTheGuidesPlaces() {
        // Sets a two-day period in the planner, toggles its options, launches it, then checks the
        // trip screen's pages and the visits per day.
        DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        TripActivity trip = openUsersTrip(db);
        menu(trip, R.id.fabGeniusLL);
        // next consumes the plain started intent.
        TripGeniusActivity genius = next(trip, TripGeniusActivity.class);
        // The record of the start made for a result is taken here and used below to hand the
        // planner's result back to the trip screen.
        Intent planner = Shadows.shadowOf(trip).getNextStartedActivityForResult().intent;
        long day = 86400000L;
        long start = System.currentTimeMillis() + 10 * day;
        ((TowDateFragment) genius.getSupportFragmentManager().findFragmentById(R.id.dateFragment)).setDates(start, start + day, true, genius);
        // only favorites hides the category list; turned off again, the list is back
        View onlyFavorites = shown(genius.getWindow().getDecorView(), "Only use favorites");
        // "Only use favorites" is tapped on, then off, and the category list must hide and come
        // back.
        onlyFavorites.performClick();
        assertTrue(!genius.findViewById(R.id.categoriesPrefLV).isShown());
        onlyFavorites.performClick();
        assertTrue(genius.findViewById(R.id.categoriesPrefLV).isShown());
        // the visit intensity at its highest: each category gives more of its places
        android.widget.SeekBar intensity = genius.findViewById(R.id.visitIntensitySB);
        // setProgress does not call onStopTrackingTouch, so the listener is called directly, as
        // when a drag ends.
        intensity.setProgress(intensity.getMax());
        Shadows.shadowOf(intensity).getOnSeekBarChangeListener().onStopTrackingTouch(intensity);
        // The launch button and the bar must be laid out before the launch.
        assertTrue(genius.findViewById(R.id.launchBtn).getHeight() > 0 && intensity.getHeight() > 0);
        genius.findViewById(R.id.launchBtn).performClick();
        // Launching must finish the planner screen.
        assertTrue(ScreenText.await(genius::isFinishing));
        // back on the trip screen, its pages are the planned trip's two days
        Shadows.shadowOf(trip).receiveResult(planner, Shadows.shadowOf(genius).getResultCode(), null);
        androidx.viewpager.widget.ViewPager days = trip.findViewById(R.id.viewpager);
        // The trip's pager must show one page per planned day, two here.
        assertTrue(ScreenText.await(() -> days.getAdapter().getCount() == 2));
        // Each of day 1 and day 2 must hold at least one visit.
        for (int dayNumber = 1; dayNumber <= 2; dayNumber++) {
            try (android.database.Cursor visits = db.rawQuery("SELECT count(*) FROM ZVISIT WHERE ZTRIP=? AND ZDAYNUMBER=?",
                    new String[]{String.valueOf(Trip.getMainTrip(db).pk), String.valueOf(dayNumber)})) {
                visits.moveToFirst();
                assertTrue("day " + dayNumber, visits.getInt(0) > 0);
            }
        }
        // all three places of the first category (two a category at the default intensity)
        try (android.database.Cursor visits = db.rawQuery("SELECT count(*) FROM ZVISIT WHERE ZTRIP=? AND ZPOI IN (1001, 1002, 1004)",
                new String[]{String.valueOf(Trip.getMainTrip(db).pk)})) {
            visits.moveToFirst();
            // All three places must be in the trip at the highest intensity.
            assertEquals(3, visits.getInt(0));
        }
    }

    @Test
    public void aDaysVisitsMoveToTheOtherDay() {
        // Moves the first day's visits to day 2 from the order screen and checks the castle's day.
        DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        TripActivity trip = openUsersTrip(db);
        menu(trip, R.id.fabSmartOrderLL);
        TripActivitySwitchActivity order = next(trip, TripActivitySwitchActivity.class);
        // The switch-day row opens a dialog of days, then a confirmation.
        order.findViewById(R.id.switchDayLL).performClick();
        // The day button's text holds a newline between "Day" and the number.
        assertTrue(ScreenText.await(() -> tapInDialogs(order.getSupportFragmentManager().getFragments(), "Day\n2", false)));
        assertTrue(ScreenText.await(() -> tapInDialogs(order.getSupportFragmentManager().getFragments(), "Switch day", false)));
        ScreenText.settle();
        try (android.database.Cursor visits = db.rawQuery("SELECT ZDAYNUMBER FROM ZVISIT WHERE ZTRIP=? AND ZPOI=1001",
                new String[]{String.valueOf(Trip.getMainTrip(db).pk)})) {
            visits.moveToFirst();
            // The castle's visit must now be on day 2.
            assertEquals(2, visits.getInt(0));
        }
    }

    @Test
    @Config(qualifiers = "h1600dp")
    public void oneVisitMovesToTheOtherDay() {
        // Tests each order-screen dialog: deleting the flat's visit, moving the castle to day 2
        // while the beach stays, and deleting the beach after a prompt.
        DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        TripActivity trip = openUsersTrip(db);
        // The beach is inserted after the trip screen has opened; the order screen reads it when
        // it opens later.
        db.insert("ZVISIT", firstDayVisit(db, 1003, 1, 2));
        // the user's own place in the morning, and the day's hotel
        ContentValues flat = new ContentValues();
        flat.put("ZIDMTRIP", 1997);
        flat.put("ZNAME", "My flat");
        // Subject 900000 is the subject that user-created places are saved under, as the
        // private-place test checks.
        flat.put("ZSUBJECT", 900000);
        flat.put("ZCITY", 201);
        flat.put("ZISACTIVE", 1);
        flat.put("ZISPRIVATE", 1);
        db.insert("ZPOI", flat);
        // Each pair is {place, period}, both at order 1: the flat in period 1 and the hotel, 1006,
        // in period 8.
        int[][] added = {{1997, 1}, {1006, 8}};
        for (int[] row : added) {
            db.insert("ZVISIT", firstDayVisit(db, row[0], row[1], 1));
        }
        menu(trip, R.id.fabSmartOrderLL);
        TripActivitySwitchActivity order = next(trip, TripActivitySwitchActivity.class);
        assertTrue(ScreenText.await(() -> shown(order.getWindow().getDecorView(), "Santa Barbara Castle") != null));
        // the row's content block holds the place's views, and takes the drag's colour
        View content = (View) shown(order.getWindow().getDecorView(), "Santa Barbara Castle").getParent();
        assertTrue(content.getId() == R.id.contentLayoutLL && content.getHeight() > 0);
        // the user's own place's dialog is that of its subject: its delete takes the day's accommodation
        ScreenText.settle();
        ScreenText.clickable(shown(order.getWindow().getDecorView(), "My flat")).performClick();
        // Per the comment above, the flat's Delete comes from its subject's dialog, and after Yes
        // the hotel's visit must be gone.
        assertTrue(ScreenText.await(() -> tapInDialogs(order.getSupportFragmentManager().getFragments(), "Delete", false)));
        assertTrue(ScreenText.await(() -> ScreenText.inDialogs(order.getSupportFragmentManager().getFragments(), "Yes") != null));
        ScreenText.inDialogs(order.getSupportFragmentManager().getFragments(), "Yes").performClick();
        assertTrue(ScreenText.await(() -> !db.hasRows("ZVISIT", "ZPOI=1006 AND ZTRIP=?", new String[]{String.valueOf(Trip.getMainTrip(db).pk)})));
        ScreenText.clickable(shown(order.getWindow().getDecorView(), "Santa Barbara Castle")).performClick();
        // the visit's dialog: its calendar moves it to the day picked
        assertTrue(ScreenText.await(() -> tapInDialogs(order.getSupportFragmentManager().getFragments(), "Day\n2", false)));
        // The move is polled until the castle's row reads day 2.
        assertTrue(ScreenText.await(() -> {
            try (android.database.Cursor visits = db.rawQuery("SELECT ZDAYNUMBER FROM ZVISIT WHERE ZTRIP=? AND ZPOI=1001",
                    new String[]{String.valueOf(Trip.getMainTrip(db).pk)})) {
                return visits.moveToFirst() && visits.getInt(0) == 2;
            }
        }));
        // The beach must stay on day 1.
        try (android.database.Cursor visits = db.rawQuery("SELECT ZDAYNUMBER FROM ZVISIT WHERE ZTRIP=? AND ZPOI=1003",
                new String[]{String.valueOf(Trip.getMainTrip(db).pk)})) {
            visits.moveToFirst();
            assertEquals("the other visit stays", 1, visits.getInt(0));
        }
        // the beach's dialog offers to delete its visit, and asks first
        ScreenText.settle();
        ScreenText.clickable(shown(order.getWindow().getDecorView(), "Postiguet Beach")).performClick();
        // Delete in the beach's dialog first asks the question shown, and only Yes removes the
        // visit.
        assertTrue(ScreenText.await(() -> tapInDialogs(order.getSupportFragmentManager().getFragments(), "Delete", false)));
        assertTrue(ScreenText.await(() -> ScreenText.dialogShows(order.getSupportFragmentManager().getFragments(),
                "Do you want to delete this visit from your trip.")));
        ScreenText.inDialogs(order.getSupportFragmentManager().getFragments(), "Yes").performClick();
        assertTrue(ScreenText.await(() -> !db.hasRows("ZVISIT", "ZPOI=1003 AND ZTRIP=?", new String[]{String.valueOf(Trip.getMainTrip(db).pk)})));
    }

    @Test
    @Config(qualifiers = "h1600dp")
    public void aRestaurantAddedFromItsPageGoesToTheEveningAndItsSheetDeletesIt() {
        DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        GuideActivity home = Robolectric.buildActivity(GuideActivity.class).setup().get();
        // The restaurant is added before any trip screen is open.
        addFromItsPage(home, "Restaurants", "Mercado Central");
        // the trip is in its morning, but a restaurant is an evening visit (its subject's period)
        String tripPk = String.valueOf(Trip.getMainTrip(db).pk);
        // The visit must be saved in period 3, the restaurant subject's evening period, and not in
        // the trip's current morning.
        assertTrue(ScreenText.await(() -> db.hasRows("ZVISIT", "ZPOI=1005 AND ZPERIODTYPE=3 AND ZTRIP=?", new String[]{tripPk})));
        // openUsersTrip also adds the castle, then opens the trip screen.
        TripActivity trip = openUsersTrip(db);
        menu(trip, R.id.fabSmartOrderLL);
        TripActivitySwitchActivity order = next(trip, TripActivitySwitchActivity.class);
        assertTrue(ScreenText.await(() -> shown(order.getWindow().getDecorView(), "Mercado Central") != null));
        ScreenText.settle();
        // The restaurant's sheet offers Delete, then Yes, and the visit row must be gone.
        ScreenText.clickable(shown(order.getWindow().getDecorView(), "Mercado Central")).performClick();
        assertTrue(ScreenText.await(() -> tapInDialogs(order.getSupportFragmentManager().getFragments(), "Delete", false)));
        assertTrue(ScreenText.await(() -> ScreenText.inDialogs(order.getSupportFragmentManager().getFragments(), "Yes") != null));
        ScreenText.inDialogs(order.getSupportFragmentManager().getFragments(), "Yes").performClick();
        assertTrue(ScreenText.await(() -> !db.hasRows("ZVISIT", "ZPOI=1005 AND ZTRIP=?", new String[]{tripPk})));
    }

    @Test
    public void aPlaceSavedAgainInItsPeriodKeepsOneVisit() {
        // Saves the same place twice in one period through TripVisit.insertVisit and checks that
        // one row remains.
        DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        int tripPk = Trip.getMainTrip(db).pk;
        int beach;
        // insertVisit takes the place's primary key, so the beach's Z_PK is looked up by its
        // ZIDMTRIP.
        try (android.database.Cursor poi = db.rawQuery("SELECT Z_PK FROM ZPOI WHERE ZIDMTRIP=1003", null)) {
            poi.moveToFirst();
            beach = poi.getInt(0);
        }
        // The two calls differ only in one argument, 2 and then 3. Both must return true.
        assertTrue(com.velbevik.guide.TripVisit.insertVisit(beach, -1, 1, 1, 2, tripPk, false, db));
        assertTrue(com.velbevik.guide.TripVisit.insertVisit(beach, -1, 1, 1, 3, tripPk, false, db));
        try (android.database.Cursor visits = db.rawQuery("SELECT ZORDERINPERIOD FROM ZVISIT WHERE ZTRIP=? AND ZPOI=1003",
                new String[]{String.valueOf(tripPk)})) {
            // One row must remain, and its ZORDERINPERIOD must be 3, the value from the second
            // save.
            assertEquals(1, visits.getCount());
            visits.moveToFirst();
            assertEquals(3, visits.getInt(0));
        }
    }

    @Test
    public void theSmartOrderSwapsTwoVisitsByDistanceFromTheHotel() {
        // Seeds a morning of three sights and a hotel, runs the reorder from the accommodation and
        // checks the new order.
        DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        TripActivity trip = openUsersTrip(db);
        String tripPk = String.valueOf(Trip.getMainTrip(db).pk);
        // after the castle, the beach then the promenade; the day starts from the hotel, next to the promenade
        int[][] added = {{1003, 1, 2}, {1002, 1, 3}, {1006, 8, 1}};
        for (int[] row : added) {
            db.insert("ZVISIT", firstDayVisit(db, row[0], row[1], row[2]));
        }
        menu(trip, R.id.fabSmartOrderLL);
        TripActivitySwitchActivity order = next(trip, TripActivitySwitchActivity.class);
        // The reorder row opens the dialog, which is then found by its class's toString() tag.
        order.findViewById(R.id.orderReorderLL).performClick();
        ScreenText.settle();
        DialogFragment reorder = (DialogFragment) order.getSupportFragmentManager().findFragmentByTag(com.velbevik.view.trip.dialog.ReorderTripDialog.class.toString());
        // the day starts from the accommodation, the first of the two starting points
        assertTrue(((android.widget.ToggleButton) shown(reorder.getDialog().getWindow().getDecorView(), "From your accommodation")).isChecked());
        assertTrue(shown(reorder.getDialog().getWindow().getDecorView(), "From your location").isShown());
        assertTrue(reorder.getDialog().findViewById(R.id.reOrderBtn).getHeight() > 0);
        // Reorder must bring the morning from castle, beach, promenade (1001 1003 1002) to
        // promenade, beach, castle (1002 1003 1001).
        reorder.getDialog().findViewById(R.id.reOrderBtn).performClick();
        assertTrue(ScreenText.await(() -> {
            try (android.database.Cursor visits = db.rawQuery("SELECT ZPOI FROM ZVISIT WHERE ZTRIP=? AND ZDAYNUMBER=1 AND ZPERIODTYPE=1 ORDER BY ZORDERINPERIOD", new String[]{tripPk})) {
                // Each place is followed by a space, so the expected string ends with one.
                StringBuilder pois = new StringBuilder();
                while (visits.moveToNext()) {
                    pois.append(visits.getInt(0)).append(' ');
                }
                return "1002 1003 1001 ".equals(pois.toString());
            }
        }));
    }
    @Test
    public void aPrivatePlaceIsSavedWithThePickedPositionAndListed() {
        // Creates a private place from the accommodation row with a position picked on the map,
        // then checks its row and that it is listed.
        DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        TripActivity trip = openUsersTrip(db);
        // the day's accommodation row: its dialog lists the user's own places, none yet, so one is created
        View accommodation = trip.findViewById(R.id.footerAccommodation);
        assertTrue(ScreenText.await(() -> accommodation.getVisibility() == View.VISIBLE));
        accommodation.performClick();
        assertTrue(ScreenText.await(() -> tapInDialogs(trip.getSupportFragmentManager().getFragments(), "My places", false)));
        assertTrue(ScreenText.await(() -> ScreenText.inDialogs(trip.getSupportFragmentManager().getFragments(), "Save") != null));
        // The Save button's root view holds the whole form, which fieldSaying searches by hint.
        View form = ScreenText.inDialogs(trip.getSupportFragmentManager().getFragments(), "Save").getRootView();
        fieldSaying(form, "Name").setText("My flat");
        fieldSaying(form, "Address").setText("Calle Mayor 1");
        // The form's add button starts the map screen; its intent is taken next, and its class
        // name is checked.
        form.findViewById(R.id.addAPoiBtn).performClick();
        Intent pick = Shadows.shadowOf(trip).getNextStartedActivity();
        assertEquals(com.velbevik.view.map.LocateOnMapActivity.class.getName(), pick.getComponent().getClassName());
        // The position goes into a bundle under the keys the map's result is read by.
        android.os.Bundle position = new android.os.Bundle();
        position.putDouble("center_latitude_key", 38.3400);
        position.putDouble("center_longitude_key", -0.4900);
        // The result is handed to the trip screen as RESULT_OK, with the bundle under
        // LOCATION_BUNDLE_KEY.
        Shadows.shadowOf(trip).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("LOCATION_BUNDLE_KEY", position));
        // The saved place must carry the name, the address, latitude 38.34 (the 38.3400 given) and
        // subject 900000.
        assertTrue(ScreenText.await(() -> db.hasRows("ZPOI", "ZNAME='My flat' AND ZADDRESS='Calle Mayor 1' AND ZLATITUDE=38.34 AND ZSUBJECT=900000", null)));
        // the same row, on the reloaded page, now opens the list of the user's places
        assertTrue(ScreenText.await(() -> trip.findViewById(R.id.footerAccommodation).isShown()));
        // With a private place saved, the same row now leads to the list screen of the user's
        // places.
        trip.findViewById(R.id.footerAccommodation).performClick();
        assertTrue(ScreenText.await(() -> tapInDialogs(trip.getSupportFragmentManager().getFragments(), "My places", false)));
        GuideBrowserListActivity list = next(trip, GuideBrowserListActivity.class);
        // The list must show the new flat.
        assertTrue(ScreenText.await(() -> ScreenText.of(list).contains("My flat")));
    }
}
