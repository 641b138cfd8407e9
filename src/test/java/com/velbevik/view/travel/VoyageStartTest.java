/*
 * Runs the voyage side of the app under Robolectric against a fresh ServerStandIn for each test. A
 * test starts either from the launcher activity that VoyageHome.launchIntent finds, or from
 * VoyageHome.open, which taps a voyage's row and builds the home it starts. Each test then works
 * the screens as a user would, tapping views, scrolling the RecyclerView rows through listed and
 * reading the screen's texts. It checks the fragments, started activities and services, database
 * rows or server answers that result. Robolectric queues started intents instead of running them,
 * so tests take them from the shadow's queue and build the next activity or service themselves,
 * draining earlier entries where only a later one matters.
 */
package com.velbevik.view.travel;

import static com.velbevik.view.ScreenText.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.runawaytrips.guides.alicante.R;
import com.velbevik.api.AuthHeader;
import com.velbevik.dao.services.AppSyncIntentService;
import com.velbevik.dao.services.TravelJobService;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.GuideQueries;
import com.velbevik.net.Downloader;
import com.velbevik.service.ActivityService;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.GuideIAMtripActivity;
import com.velbevik.view.fragment.expense.ExpenseListFragment;
import com.velbevik.view.account.LoginActivity;
import com.velbevik.view.fragment.base.ConfirmDialog;
import com.velbevik.view.fragment.guide.documents.DocumentListFragment;
import com.velbevik.view.fragment.messaging.chat.room.ChatRoomFragment;
import com.velbevik.view.fragment.journal.JournalDialogLauncher;
import com.velbevik.view.fragment.travel.voyage.CreateVoyageDialog;
import com.velbevik.view.fragment.vcc.VccListFragment;
import com.velbevik.view.fragment.vcc.album.AlbumDialogFragment;
import com.velbevik.view.travel.voyage.VoyageAdapter;
import com.velbevik.view.web.WebPageOpener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import com.velbevik.view.ScreenText;
import com.velbevik.view.ServerStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import androidx.fragment.app.FragmentActivity;
import com.velbevik.map.SKMapSurfaceViewIMap;
import com.velbevik.map.google.GoogleMtripMap;
import com.velbevik.view.fragment.map.googlemap.GoogleCruiseMapFragment;
import com.velbevik.view.map.ItineraryMapActivity;
import com.velbevik.view.fragment.map.filter.RouteLoader;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


/**
 * The voyage part's start, as a phone's launcher opens it (the manifest's second MAIN/LAUNCHER
 * activity), pointed at the server stand-in; the README's second start command runs this class and
 * it prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class VoyageStartTest {

    /**
     * JUnit builds a new ServerStandIn for each test; its url is the base for the direct HTTP
     * calls below.
     */
    @Rule
    public final ServerStandIn server = new ServerStandIn();

    /**
     * launch builds the launcher activity. The first voyage must appear, and the screen's texts
     * are then printed to standard output.
     */
    @Test
    public void theStartScreenListsTheServersVoyages() throws Exception {
        Activity start = launch();
        // The screen's text list is the failure message, so a timeout shows what was on screen.
        assertTrue(ScreenText.of(start).toString(), ScreenText.await(() -> ScreenText.of(start).contains("Costa Blanca Spring Week")));
        System.out.println("Started " + start.getClass().getSimpleName() + " against the server stand-in; the screen shows:");
        for (String text : ScreenText.of(start)) {
            System.out.println("  " + text);
        }
        // With the server's voyage listed, the empty-state message for no coming trips must be
        // absent.
        assertFalse(ScreenText.of(start).contains(start.getString(R.string.You_have_no_coming_trips)));
        // The past trips view switches the list, and the other voyage is awaited there.
        start.findViewById(R.id.pastTripsTV).performClick();
        assertTrue(ScreenText.of(start).toString(), ScreenText.await(() -> ScreenText.of(start).contains("Mallorca Autumn Break")));
    }

    @Test
    public void openingAVoyageArmsTheHourlyTravelJobWhoseRunStartsTheAppSync() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Opening the voyage is what schedules the job, so the check runs right after it.
        VoyageHome.open("Costa Blanca Spring Week");
        android.app.job.JobScheduler jobs = app.getSystemService(android.app.job.JobScheduler.class);
        // The job must be periodic and bound to TravelJobService; its period is not checked.
        assertTrue(jobs.getAllPendingJobs().stream().anyMatch(job -> job.isPeriodic()
                && TravelJobService.class.getName().equals(job.getService().getClassName())));
        // getNextStartedService removes and returns the head until it gets null. This empties the
        // queue, so the sync start checked later can only come from the job.
        while (Shadows.shadowOf(app).getNextStartedService() != null) {
            // the open's own services are left aside
        }

        // an hour later, on an unmetered connection, the coming voyage's data is due again
        GuideQueries.setTravelUpdate(DatabaseHelper.getInstance(app), System.currentTimeMillis() / 1000 - 3700);
        // A connected Wi-Fi network that reports itself available, so the job sees an unmetered
        // connection.
        Shadows.shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(
                org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                        android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        // The job's start is called directly with null parameters, rather than waiting for a
        // scheduler.
        Robolectric.buildService(TravelJobService.class).create().get().onStartJob(null);
        // peek leaves the intent queued, so the next line can take it and check it.
        assertTrue(ScreenText.await(() -> Shadows.shadowOf(app).peekNextStartedService() != null));
        // The first service the job started must be the app sync.
        assertEquals(AppSyncIntentService.class.getName(), Shadows.shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aVoyageOpensOnItsHome() throws Exception {
        // VoyageHome.open waits for the home to show the voyage's name before it returns.
        Activity voyage = VoyageHome.open("Costa Blanca Spring Week");
        // the home's rows, scrolled through
        RecyclerView rows = (RecyclerView) shown(voyage.getWindow().getDecorView(), RecyclerView.class);
        List<String> texts = new ArrayList<>();
        // Only bound rows have views, so each position is scrolled to and the main looper idled
        // before the screen's texts are collected. Texts repeat across steps, which containsAll
        // and contains ignore.
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            rows.scrollToPosition(i);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            texts.addAll(ScreenText.of(voyage));
        }
        // the flight (a flight's row, with its number), the cruise day, the train and the destinations' days
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Madrid", "9:30 AM", "IB1234", "Balearic Star", "Valencia", "10:05 AM",
                "May 10, 2031 - May 15, 2031", "May 15, 2031 - May 17, 2031")));
        // the accommodation, and the destinations under their names rather than a day number
        assertTrue(texts.toString(), texts.contains("Hotel Casa del Mar"));
        // "DAY 0" must not appear anywhere in the gathered texts.
        assertFalse(texts.toString(), texts.contains("DAY 0"));
        // the trip information and the group's survey close the list
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Trip information", "Tell us about your trip")));
        // a tap on the flight's number opens its details
        assertTrue(listed(voyage, "IB1234"));
        // listed has scrolled the flight's row into view, so the number can be found and tapped.
        ScreenText.clickable(shown(voyage.getWindow().getDecorView(), "IB1234")).performClick();
        // Any FlightDetailFragment among the activity's fragments counts as opened.
        assertTrue(ScreenText.await(() -> ((FragmentActivity) voyage).getSupportFragmentManager().getFragments().stream()
                .anyMatch(fragment -> fragment instanceof com.velbevik.view.fragment.travel.FlightDetailFragment)));
        // its online check-in, a year ahead, is not open yet
        View details = ((FragmentActivity) voyage).getSupportFragmentManager().findFragmentByTag(
                com.velbevik.view.fragment.travel.FlightDetailFragment.class.toString() + 2301).getView();
        // The details fragment's tag is its class string with 2301 appended. Its Online check in
        // must be shown before the tap.
        assertTrue(ScreenText.await(() -> shown(details, "Online check in") != null && shown(details, "Online check in").isShown()));
        ScreenText.clickable(shown(details, "Online check in")).performClick();
        // The refusal is seen only as a fragment tagged "vtwocd" appearing in the activity's
        // manager.
        assertTrue(ScreenText.await(() -> ((FragmentActivity) voyage).getSupportFragmentManager().findFragmentByTag("vtwocd") != null));
        // its airport services, the group's ancillaries, open their booking pages
        androidx.fragment.app.Fragment flight = ((FragmentActivity) voyage).getSupportFragmentManager().findFragmentByTag(
                com.velbevik.view.fragment.travel.FlightDetailFragment.class.toString() + 2301);
        // Each pair is a service's label and the path word its page's url must start with on the
        // agency's site. The opener is a child of the flight fragment, and each tap is checked
        // against the opener found under that tag at that time.
        for (String[] service : new String[][]{{"Airport transfer", "transfer"}, {"Baggage protection", "baggage"}, {"Airport parking", "parking"}}) {
            ScreenText.clickable(shown(details, service[0])).performClick();
            assertTrue(service[1], ScreenText.await(() -> flight.getChildFragmentManager().findFragmentByTag(WebPageOpener.class.toString()) != null
                    && flight.getChildFragmentManager().findFragmentByTag(WebPageOpener.class.toString()).getArguments().getString("url")
                    .startsWith("https://sunway-tours.example/" + service[1])));
        }
        // Manage flight opens the airline's page for the booking
        ScreenText.clickable(shown(details, "Manage flight")).performClick();
        // Unlike the services' pages, Manage flight's opener is added to the activity's manager,
        // and its url must match exactly.
        assertTrue(ScreenText.await(() -> ((FragmentActivity) voyage).getSupportFragmentManager().findFragmentByTag(WebPageOpener.class.toString()) != null));
        assertEquals("https://airline.example/manage", ((FragmentActivity) voyage).getSupportFragmentManager()
                .findFragmentByTag(WebPageOpener.class.toString()).getArguments().getString("url"));
        // Back closes the details: the details scroll, so it has its height below the rest
        assertTrue(shown(details, "Back").getHeight() > 0);
        // no blank button that nothing drives lies among them (a flight's delete is its edit form's)
        assertFalse(details.findViewById(R.id.waitingDeleteBtn).isShown());
        // The tap must remove the details fragment found under the same numbered tag.
        shown(details, "Back").performClick();
        assertTrue(ScreenText.await(() -> ((FragmentActivity) voyage).getSupportFragmentManager().findFragmentByTag(
                com.velbevik.view.fragment.travel.FlightDetailFragment.class.toString() + 2301) == null));
        // the train's row opens its details, which Back closes
        assertTrue(listed(voyage, "10:05 AM"));
        // The train row is tapped by its departure time.
        ScreenText.clickable(shown(voyage.getWindow().getDecorView(), "10:05 AM")).performClick();
        assertTrue(ScreenText.await(() -> ((FragmentActivity) voyage).getSupportFragmentManager().findFragmentByTag(
                com.velbevik.view.fragment.travel.TransportDetailFragment.class.toString()) != null));
        // TransportDetailFragment's tag is its bare class string, with no number appended.
        View train = ((FragmentActivity) voyage).getSupportFragmentManager().findFragmentByTag(
                com.velbevik.view.fragment.travel.TransportDetailFragment.class.toString()).getView();
        // Its Back must also have a laid-out height before it is tapped.
        assertTrue(shown(train, "Back").getHeight() > 0);
        shown(train, "Back").performClick();
        assertTrue(ScreenText.await(() -> ((FragmentActivity) voyage).getSupportFragmentManager().findFragmentByTag(
                com.velbevik.view.fragment.travel.TransportDetailFragment.class.toString()) == null));
    }

    @Test
    public void aGuideOrMapTapOnARowWithNoGuideOpensTheTripList() throws Exception {
        // Cast to GuideVoyageActivity so openTrip can be called directly.
        GuideVoyageActivity voyage = (GuideVoyageActivity) VoyageHome.open("Costa Blanca Spring Week");
        // Drains the started activities that opening the voyage queued, leaving the queue empty
        // for the openTrip calls.
        while (Shadows.shadowOf(voyage).getNextStartedActivity() != null) {
            // what the open started is left aside
        }
        // "-1" is a row's SKU for no guide, as a blank one is
        for (int view : new int[]{R.id.guideRL, R.id.mapRL}) {
            // Each of the two views is tried in turn with the same arguments, passing "-1" as the
            // guide SKU.
            voyage.openTrip(view, "-1", true, 2101, 0, 0, 0, "default_new");
            // Checked after each call, so both the guide view and the map view must lead to
            // TripActivity.
            ScreenText.opened(voyage, com.velbevik.view.trip.TripActivity.class);
        }
    }

    @Test
    public void theHomesHeaderTurnsItsPicturesAndTheSurveyRowOpensTheSurvey() throws Exception {
        FragmentActivity voyage = (FragmentActivity) VoyageHome.open("Costa Blanca Spring Week");
        ViewPager pictures = voyage.findViewById(R.id.pictureVP);
        // The header's pager must hold two pictures.
        assertEquals(2, pictures.getAdapter().getCount());
        // Waits for the first page's picture to have a drawable before time is advanced.
        assertTrue(ScreenText.await(() -> ((ImageView) pictures.getChildAt(0).findViewById(R.id.picture_if)).getDrawable() != null));
        // Advances the main looper's clock by ten seconds, running whatever was posted for that
        // span. The pager must then be on its second picture.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, pictures.getCurrentItem());
        assertTrue(listed(voyage, "Tell us about your trip"));
        // The survey row, brought into view by listed, is tapped, and its opener's url must match
        // the survey page exactly.
        ScreenText.clickable(shown(voyage.getWindow().getDecorView(), "Tell us about your trip")).performClick();
        assertTrue(ScreenText.await(() -> voyage.getSupportFragmentManager().findFragmentByTag(WebPageOpener.class.toString()) != null));
        assertEquals("https://sunway-tours.example/survey", voyage.getSupportFragmentManager()
                .findFragmentByTag(WebPageOpener.class.toString()).getArguments().getString("url"));
    }

    @Test
    public void theVoyageHomesMenuOpensTheJournalAndTheCards() throws Exception {
        Activity voyage = VoyageHome.open("Costa Blanca Spring Week");
        // The journal item is awaited before its tap.
        assertTrue(ScreenText.await(() -> ScreenText.of(voyage).contains("Travel journal")));
        shown(voyage.getWindow().getDecorView(), "Travel journal").performClick();
        assertTrue(ScreenText.await(() -> ((FragmentActivity) voyage).getSupportFragmentManager()
                .findFragmentByTag(JournalDialogLauncher.class.toString()) != null));
        // the hotel has a virtual card, so the menu keeps its cards item; the cards' list hands the one card on and closes
        shown(voyage.getWindow().getDecorView(), "Virtual cards").performClick();
        // The cards item leads to AlbumDialogFragment, and by then no VccListFragment may remain
        // under its tag.
        assertTrue(ScreenText.await(() -> ((FragmentActivity) voyage).getSupportFragmentManager()
                .findFragmentByTag(AlbumDialogFragment.class.toString()) != null));
        assertNull(((FragmentActivity) voyage).getSupportFragmentManager().findFragmentByTag(VccListFragment.class.toString()));
    }

    @Test
    public void theOfflineTripRowsSwitchOpensTheGuideDownloads() throws Exception {
        // the group's download_data ancillary: the home's first row, the voyage's offline switch
        Activity voyage = VoyageHome.open("Costa Blanca Spring Week");
        // activeSB is awaited, as it may not exist yet when the home first shows.
        assertTrue(ScreenText.await(() -> voyage.findViewById(R.id.activeSB) != null));
        voyage.findViewById(R.id.activeSB).performClick();
        assertTrue(ScreenText.await(() -> Shadows.shadowOf(voyage).peekNextStartedActivity() != null));
        // Checked by the class name of the started intent's component.
        assertEquals(GuideIAMtripActivity.class.getName(), Shadows.shadowOf(voyage).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theVoyagesDocumentsAreListedOpenedUploadedAndDeleted() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        VoyageHome.signIn();
        FragmentActivity voyage = (FragmentActivity) VoyageHome.open("Costa Blanca Spring Week");
        // showDialog only queues a transaction, so executePendingTransactions runs it and the tag
        // lookup on the next line finds the fragment.
        DocumentListFragment.showDialog(voyage.getSupportFragmentManager(), false);
        voyage.getSupportFragmentManager().executePendingTransactions();
        DocumentListFragment list = (DocumentListFragment) voyage.getSupportFragmentManager()
                .findFragmentByTag(DocumentListFragment.class.getName());
        // Both server documents must be on the dialog's view before any row is used.
        assertTrue(ScreenText.await(() -> list.getView() != null && shown(list.getView(), "Travel insurance") != null
                && shown(list.getView(), "Hotel voucher") != null));

        // one opens: its file's link goes to the app that views it
        ScreenText.clickable(shown(rowOf(list, "Travel insurance"), "Download")).performClick();
        assertTrue(ScreenText.await(() -> Shadows.shadowOf(voyage).peekNextStartedActivity() != null));
        Intent view = Shadows.shadowOf(voyage).getNextStartedActivity();
        // The started intent is a VIEW whose data is the file's link. Downloading that link must
        // give back the document's text unchanged.
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("Sunway Tours travel insurance\nPolicy 4711-ALC, valid 10-17 May 2031.\n",
                Downloader.download(view.getData().toString(), context));

        // a tap on a row's Open shows its file, fetched to the phone
        View row = rowOf(list, "Hotel voucher"), open = shown(row, "Open");
        // Sends a down and then an up at one pixel inside the Open view's top-left corner. They go
        // through the row's dispatchTouchEvent instead of performClick on Open, so the row's touch
        // handling receives them. MotionEvent.obtain takes down time, event time, action, x, y and
        // meta state.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            row.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, open.getX() + 1, open.getY() + 1, 0));
        }
        assertTrue(ScreenText.await(() -> Shadows.shadowOf(voyage).peekNextStartedActivity() != null));
        // The view intent for the fetched file carries the type text/plain.
        assertEquals("text/plain", Shadows.shadowOf(voyage).getNextStartedActivity().getType());

        // one is uploaded from a picked file, then deleted
        File picked = new File(context.getFilesDir(), "boarding-pass.txt");
        // The file to upload, written as UTF-8 text into the app's files directory.
        Files.write(picked.toPath(), "Boarding pass IB1234, seat 14C".getBytes(StandardCharsets.UTF_8));
        // the add button opens its menu, whose file row asks for a document
        // the list lies in its pull-to-refresh block, within the dialog
        RecyclerView listed = list.getView().findViewById(R.id.recyclerViewList);
        // The list must be a direct child of swiperefresh and must end within the dialog's height.
        assertTrue(listed.getParent() == list.getView().findViewById(R.id.swiperefresh) && listed.getBottom() <= list.getView().getHeight());
        // The floating add button is the one tapped.
        shown(list.getView(), FloatingActionButton.class).performClick();
        // each of its rows is the block that holds its word, so all show with their height
        ScreenText.settle();
        View importRow = shown(list.getView(), "Import a document");
        // The import row must be shown with a height, not merely present in the tree.
        assertTrue(importRow.isShown() && importRow.getHeight() > 0);
        importRow.performClick();
        // The tap must start an ACTION_OPEN_DOCUMENT request.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, Shadows.shadowOf(voyage).getNextStartedActivity().getAction());
        // The picker's answer is delivered straight to the fragment: RESULT_OK, with the picked
        // file's file Uri as data.
        list.onActivityResult(812, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The upload counts as done once the list's adapter holds three documents.
        assertTrue(ScreenText.await(() -> ((RecyclerView) list.getView().findViewById(R.id.recyclerViewList)).getAdapter().getItemCount() == 3));
        // The server returns names in its own order; the new one is taken as the third, and the
        // count is checked right after.
        List<String> names = serverDocuments();
        String uploaded = names.get(2);
        assertEquals(3, names.size());
        RecyclerView documents = list.getView().findViewById(R.id.recyclerViewList);
        // Scrolls the third row into view so its name can be found.
        documents.scrollToPosition(2);
        assertTrue(ScreenText.await(() -> shown(list.getView(), uploaded) != null));
        // The edit icon is tapped and the screen settled before the row's Delete is looked for.
        shown(list.getView(), context.getString(R.string.edit_icon)).performClick();
        ScreenText.settle();
        ScreenText.clickable(shown(rowOf(list, uploaded), "Delete")).performClick();
        // The name's disappearance shows the deletion. The server must then list only the first
        // two documents, in their order.
        assertTrue(ScreenText.await(() -> shown(list.getView(), uploaded) == null));
        assertEquals(Arrays.asList("Travel insurance", "Hotel voucher"), serverDocuments());
        // with the others deleted, the empty list says how to add one
        for (String name : new String[]{"Travel insurance", "Hotel voucher"}) {
            // Deletes the remaining two one after the other, awaiting each before the next.
            ScreenText.clickable(shown(rowOf(list, name), "Delete")).performClick();
            assertTrue(ScreenText.await(() -> shown(list.getView(), name) == null));
        }
        ScreenText.settle();
        View empty = shown(list.getView(), "No documents yet: tap to add one");
        // The empty message must be shown with a height.
        assertTrue(empty.isShown() && empty.getHeight() > 0);
        // Clears the user data that the sign-in stored.
        AppPreferences.getInstance(context).clearUserData(context);
    }

    @Test
    public void theAgencyAndAboutTheTripPagesShowTheirDetails() throws Exception {
        BaseMtripActivity voyage = (BaseMtripActivity) VoyageHome.open("Costa Blanca Spring Week");
        VoyageHome.menu(voyage, "Your agency");
        // The menu item starts an activity, whose intent is taken and built here as
        // GuideYourAgencyActivity.
        Intent agencyPage = Shadows.shadowOf(voyage).getNextStartedActivity();
        GuideYourAgencyActivity agency = Robolectric.buildActivity(GuideYourAgencyActivity.class, agencyPage).setup().get();
        assertTrue(ScreenText.await(() -> ScreenText.of(agency).contains("Sunway Tours")));
        shown(agency.getWindow().getDecorView(), agency.getString(R.string.About)).performClick();
        // The About tap must add a WebViewDialog to the agency page.
        assertTrue(ScreenText.await(() -> agency.getSupportFragmentManager().getFragments().stream()
                .anyMatch(fragment -> fragment instanceof com.velbevik.view.web.WebViewDialog)));
        // The agency's postal address must appear among the page's texts.
        assertTrue(ScreenText.of(agency).contains("Calle Mayor 12, 03002, Alicante, Spain"));
        agency.findViewById(R.id.phoneITV).performClick();
        // The phone tap starts an intent whose data is a tel: Uri with the agency's number.
        assertEquals("tel:+34965000111", Shadows.shadowOf(agency).getNextStartedActivity().getData().toString());
        agency.findViewById(R.id.mailITV).performClick();
        // The mail tap starts a chooser-style intent that carries the mail intent in EXTRA_INTENT.
        // The scheme-specific part of that intent's data is the bare address.
        Intent mail = Shadows.shadowOf(agency).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("hello@sunway-tours.example", mail.getData().getSchemeSpecificPart());
        // The About text is loaded into the WebView as data with a base URL, and Robolectric's
        // shadow records the last such call.
        WebView about = (WebView) shown(agency.findViewById(R.id.webviewLL), WebView.class);
        assertTrue(Shadows.shadowOf(about).getLastLoadDataWithBaseURL().data.contains("small-group trips around the Mediterranean"));

        VoyageHome.menu(voyage, "About this trip");
        // About this trip opens GuideAboutYourVoyageActivity, whose texts must hold the trip's
        // description.
        Activity trip = ScreenText.opened(voyage, GuideAboutYourVoyageActivity.class);
        assertTrue(ScreenText.of(trip).toString(), ScreenText.of(trip).contains(
                "A week on the Costa Blanca: Alicante's old town and castle, the beaches, and a day in Valencia."));
    }

    @Test
    public void theVoyageHomesMenuOpensTheDocumentsTheExpensesAndTheChat() throws Exception {
        VoyageHome.signIn();
        FragmentActivity voyage = (FragmentActivity) VoyageHome.open("Costa Blanca Spring Week");
        VoyageHome.menu(voyage, "Documents");
        // Documents must show a dialog with the first document's name.
        assertTrue(ScreenText.await(() -> ScreenText.dialogShows(voyage.getSupportFragmentManager().getFragments(), "Travel insurance")));
        VoyageHome.menu(voyage, "Expenses");
        // Expenses count as open once ExpenseListFragment has a view showing Add.
        assertTrue(ScreenText.await(() -> voyage.getSupportFragmentManager().findFragmentByTag(ExpenseListFragment.class.toString()) != null
                && ScreenText.shown(voyage.getSupportFragmentManager().findFragmentByTag(ExpenseListFragment.class.toString()).getView(), "Add") != null));
        VoyageHome.menu(voyage, "Chat");
        // The chat counts as open once ChatRoomFragment's view holds an EditText.
        assertTrue(ScreenText.await(() -> voyage.getSupportFragmentManager().findFragmentByTag(ChatRoomFragment.class.toString()) != null
                && ScreenText.shown(voyage.getSupportFragmentManager().findFragmentByTag(ChatRoomFragment.class.toString()).getView(), EditText.class) != null));
    }

    @Test
    public void aFlightLeavingLaterThanScheduledIsShownDelayed() throws Exception {
        // Adds a flight to the server with a JSON POST before the voyage is opened, so the home is
        // built with it.
        HttpURLConnection post = (HttpURLConnection) new URL(server.url + "/transports").openConnection();
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/json");
        // Its estimated departure is fifty minutes after its scheduled one, and its arrival
        // follows both.
        post.getOutputStream().write(("{\"transport_type\": \"Plane\", \"transport_number\": \"VY 8300\", \"departure_city\": \"Alicante\","
                + " \"arrival_city\": \"Barcelona\", \"departure\": \"2031-05-16T18:40:00\", \"estimated_departure\": \"2031-05-16T19:30:00\","
                + " \"arrival\": \"2031-05-16T20:00:00\"}").getBytes(StandardCharsets.UTF_8));
        // getResponseCode()/100*100 keeps only the hundreds, so any 2xx passes: 201 gives 2*100 =
        // 200.
        assertEquals(200, post.getResponseCode() / 100 * 100);
        Activity voyage = VoyageHome.open("Costa Blanca Spring Week");
        // VoyageHome.rows gathers every row's text by scrolling through the home.
        List<String> rows = VoyageHome.rows(voyage);
        // A row must show the Delayed label, and none may show Early departure.
        assertTrue(rows.toString(), rows.contains(voyage.getString(R.string.Delayed)));
        assertFalse(rows.toString(), rows.contains(voyage.getString(R.string.Early_departure)));
    }

    @Test
    public void aVoyageCreatedFromTheFloatingMenuIsListed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        VoyageHome.signIn();
        // the agency's services (its create-a-trip page) come with an opened voyage; the menu is set up at the start
        VoyageHome.open("Costa Blanca Spring Week");
        // The start screen is built again after the open, so its menu is set up with what came
        // with the voyage. The controller is kept so the final check reads the activity through
        // it.
        ActivityController<GuideLoadVoyageActivity> controller = Robolectric.buildActivity(GuideLoadVoyageActivity.class, VoyageHome.launchIntent()).setup();
        GuideLoadVoyageActivity start = controller.get();
        // The welcome line with the signed-in traveller's first name shows once the account is
        // read.
        assertTrue(ScreenText.await(() -> ScreenText.of(start).contains("Welcome Ana.")));
        View fab = shown(start.findViewById(R.id.fabParentID), FloatingActionButton.class);
        // The button is awaited until visible before the tap.
        assertTrue(ScreenText.await(() -> fab.getVisibility() == View.VISIBLE));
        fab.performClick();
        // The menu's create row opens CreateVoyageDialog, which is found by its class-string tag
        // after settling.
        start.findViewById(R.id.fabCreateLL).performClick();
        ScreenText.settle();
        DialogFragment create = (DialogFragment) start.getSupportFragmentManager().findFragmentByTag(CreateVoyageDialog.class.toString());
        WebView page = create.getView().findViewById(R.id.createVoyageWV);
        // Waits until the dialog's WebView has been asked to load a URL.
        assertTrue(ScreenText.await(() -> Shadows.shadowOf(page).getLastLoadedUrl() != null));
        // the page's form, sent as a browser sends it (to this test's server: the database outlives a test's server)
        URL pageUrl = new URL(server.url + new URL(Shadows.shadowOf(page).getLastLoadedUrl()).getPath());
        // The form page is read whole as UTF-8 text.
        String form = new String(pageUrl.openStream().readAllBytes(), StandardCharsets.UTF_8);
        // (?s) lets . cross line breaks, and the greedy .* before action= makes the last action
        // attribute's value the result. For '<form action="x">' the result is x. A page with no
        // action attribute comes back unchanged.
        String action = form.replaceAll("(?s).*action=\"([^\"]*)\".*", "$1");
        // The action is resolved against the page's URL, so a relative action keeps the server's
        // host.
        HttpURLConnection post = (HttpURLConnection) new URL(pageUrl, action).openConnection();
        post.setDoOutput(true);
        // The body is multipart, with b0 as its boundary.
        post.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0");
        // by the signed-in traveller, whose voyage it becomes
        post.setRequestProperty("Authorization", AuthHeader.create(context));
        StringBuilder fields = new StringBuilder();
        for (String[] field : new String[][]{{"name", "Valencia Weekend"}, {"start_date", "2031-06-06T10:00:00"},
                {"end_date", "2031-06-08T18:00:00"}, {"role", "traveler"}}) {
            // Each field becomes one part: the boundary line, a Content-Disposition header naming
            // the field, a blank line, then the value, with every line ending in CRLF.
            fields.append("--b0\r\nContent-Disposition: form-data; name=\"").append(field[0]).append("\"\r\n\r\n").append(field[1]).append("\r\n");
        }
        // The closing boundary, b0 followed by two dashes, ends the body.
        post.getOutputStream().write(fields.append("--b0--\r\n").toString().getBytes(StandardCharsets.UTF_8));
        // Any 2xx passes, as with the flight POST.
        assertEquals(200, post.getResponseCode() / 100 * 100);
        // Closing the dialog is the step after which the voyages are expected to load again.
        create.getView().findViewById(R.id.closeBtn).performClick();
        // the voyages load again and the screen is built anew with them
        assertTrue(ScreenText.await(() -> listed(controller.get(), "Valencia Weekend")));
        AppPreferences.getInstance(context).clearUserData(context);
    }

    @Test
    public void aBookingsIdAndTravellerLoadItsVoyageAndAWrongIdIsRefused() throws Exception {
        // the agency's services (its Load an itinerary) come with an opened voyage; the menu is set up at the start
        VoyageHome.open("Costa Blanca Spring Week");
        // The start screen is built after the open, so its menu has the itinerary loading entry.
        GuideLoadVoyageActivity start = Robolectric.buildActivity(GuideLoadVoyageActivity.class, VoyageHome.launchIntent()).setup().get();
        View fab = shown(start.findViewById(R.id.fabParentID), FloatingActionButton.class);
        assertTrue(ScreenText.await(() -> fab.getVisibility() == View.VISIBLE));
        fab.performClick();
        shown(start.getWindow().getDecorView(), start.getString(R.string.Load_an_itinerary)).performClick();
        // Load an itinerary opens LoginActivity, taken from the started activities.
        LoginActivity login = ScreenText.opened(start, LoginActivity.class);
        // The booking form's code field is awaited before the fields are filled.
        assertTrue(ScreenText.await(() -> login.findViewById(R.id.codeET) != null));
        // another booking ID is refused with the app's message
        ((EditText) login.findViewById(R.id.nameET)).setText("Soler");
        ((EditText) login.findViewById(R.id.codeET)).setText("SWT-2031-99");
        // A wrong ID under the same name must bring a ConfirmDialog whose KY_TEXT is the app's
        // booking refusal.
        login.findViewById(R.id.waitingLoginBookingBtn).performClick();
        String refused = login.getString(R.string.Please_enter_your_name_and_booking_ID_exactly_as_displayed_in_your_booking_confirmation__);
        assertTrue(ScreenText.await(() -> login.getSupportFragmentManager().getFragments().stream().anyMatch(fragment ->
                fragment instanceof ConfirmDialog && refused.equals(fragment.getArguments().getString("KY_TEXT")))));
        // the voyage's own ID and a traveller's name sign him in with that voyage, his alone
        ((EditText) login.findViewById(R.id.codeET)).setText("SWT-2031-05");
        // The name field keeps its text; only the code changes, to the voyage's own ID.
        login.findViewById(R.id.waitingLoginBookingBtn).performClick();
        // The sign-in is read from the stored account's first name.
        assertTrue(ScreenText.await(() -> "Marc".equals(AppPreferences.getInstance(login).getAccount(login).getFirstName(login))));
        // A new start screen from the launcher, as the user would reopen it.
        FragmentActivity again = (FragmentActivity) launch();
        // loaded means the list's spinner is off, so the voyages shown are final, and the welcome
        // line must name the new traveller.
        assertTrue(ScreenText.await(() -> VoyageHome.loaded(again) && ScreenText.of(again).contains("Welcome Marc.")));
        assertTrue(listed(again, "Costa Blanca Spring Week"));
        again.findViewById(R.id.pastTripsTV).performClick();
        ScreenText.settle();
        // For this traveller, Past trips must not list the other voyage.
        assertFalse(listed(again, "Mallorca Autumn Break"));
        // The voyage must still open from this account's list.
        VoyageHome.open("Costa Blanca Spring Week");
    }

    @Test
    public void aPinnedMapRowOverNoRowsAndACruiseStopWithNoVoyageAreShown() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Used only as a parent for onCreateViewHolder; it is never shown.
        android.widget.FrameLayout parent = new android.widget.FrameLayout(context);
        // a pinned My Trip with no rows yet: its map row alone binds
        com.velbevik.itinerary.model.ItineraryDay pinned = new com.velbevik.itinerary.model.ItineraryDay();
        pinned.isPinned = true;
        pinned.travelType = "default_new";
        // Built with an empty cursor of the two columns and no rows. Its count must be one, the
        // map row, which must bind without error.
        VoyageAdapter mapOnly = new VoyageAdapter(pinned, null, null, null, java.text.NumberFormat.getInstance(),
                new android.database.MatrixCursor(new String[]{"_id", "ZDS_CRUISEID"}), context);
        assertEquals(1, mapOnly.getItemCount());
        mapOnly.onBindViewHolder(mapOnly.onCreateViewHolder(parent, mapOnly.getItemViewType(0)), 0);
        // a cruise stop's row while no voyage was read is a cruise stop's
        android.database.MatrixCursor stop = new android.database.MatrixCursor(new String[]{"_id", "ZDS_CRUISEID"});
        // One cruise-stop row, with _id 1 and ZDS_CRUISEID 7.
        stop.addRow(new Object[]{1, 7});
        // With a null voyage, the first row's view type must still produce a CruiseStopHolder.
        VoyageAdapter noVoyage = new VoyageAdapter(null, null, null, null, java.text.NumberFormat.getInstance(), stop, context);
        assertTrue(noVoyage.onCreateViewHolder(parent, noVoyage.getItemViewType(0)) instanceof VoyageAdapter.CruiseStopHolder);
    }

    /** The list's rows, scrolled through, show the text. */
    @Test
    public void theCruiseRowsMapButtonShowsTheCruisesStops() throws Exception {
        FragmentActivity voyage = (FragmentActivity) VoyageHome.open("Costa Blanca Spring Week");
        // listed brings the cruise row into view before its Booking is tapped.
        assertTrue(listed(voyage, "Balearic Star"));
        // the row's Booking opens the cruise's details
        ScreenText.clickable(ScreenText.shown(voyage.getWindow().getDecorView(), "Booking")).performClick();
        // The dialog counts as open once a CruiseTransportDialog's view shows the ship's name.
        assertTrue(ScreenText.await(() -> voyage.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof com.velbevik.view.fragment.travel.CruiseTransportDialog && f.getView() != null
                        && ScreenText.shown(f.getView(), "Balearic Star") != null)));
        // Back, with its height in the scrolling details, closes them
        View cruiseBack = ScreenText.shown(voyage.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof com.velbevik.view.fragment.travel.CruiseTransportDialog).findFirst().get().getView(), "Back");
        // A height above zero shows Back is laid out in the scrolling details; the
        // waitingDeleteBtn in its parent must not be shown.
        assertTrue(cruiseBack.getHeight() > 0);
        assertFalse(((View) cruiseBack.getParent()).findViewById(R.id.waitingDeleteBtn).isShown());
        cruiseBack.performClick();
        assertTrue(ScreenText.await(() -> voyage.getSupportFragmentManager().getFragments().stream()
                .noneMatch(f -> f instanceof com.velbevik.view.fragment.travel.CruiseTransportDialog)));
        // the map button is shown, with a size and its word
        TextView showMap = voyage.findViewById(R.id.show_map_btn);
        // The map button must be shown, have a height and read exactly Map.
        assertTrue(showMap.isShown() && showMap.getHeight() > 0 && "Map".equals(showMap.getText().toString()));
        showMap.performClick();
        // The map activity's fragment in trip_map_container is cast to GoogleCruiseMapFragment.
        ItineraryMapActivity map = ScreenText.opened(voyage, ItineraryMapActivity.class);
        GoogleCruiseMapFragment cruise = (GoogleCruiseMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.trip_map_container);
        // Tabarca, the cruise's stop, as a marker at its place
        assertTrue(ScreenText.await(() -> cruise.mapView != null && ((GoogleMtripMap) cruise.mapView).googleMap != null
                && ((GoogleMtripMap) cruise.mapView).googleMap.getMarkers().stream()
                .anyMatch(marker -> Math.abs(marker.getPosition().latitude - 38.1667) < 1e-4)));
        // the stop's own row, with no guide and no visits, shows no Guide or Map button
        assertTrue(listed(voyage, "Tabarca"));
        // The stop's row is taken as the name's parent view, and the buttons are looked for inside
        // it.
        View stop = (View) shown(voyage.getWindow().getDecorView(), "Tabarca").getParent();
        for (String button : new String[]{"Guide", "Map"}) {
            // A button passes if it is absent or not shown.
            assertTrue(button, shown(stop, button) == null || !shown(stop, button).isShown());
        }
    }

    @Test
    public void theItineraryMapRowShowsTheVoyagesDestinationsOnTheMap() throws Exception {
        // VoyageHome.open does not switch to past trips, so the start screen, the tab and the row
        // are worked here by hand.
        Activity start = launch();
        assertTrue(ScreenText.await(() -> ScreenText.of(start).contains("Costa Blanca Spring Week")));
        start.findViewById(R.id.pastTripsTV).performClick();
        assertTrue(ScreenText.await(() -> ScreenText.of(start).contains("Mallorca Autumn Break")));
        ScreenText.clickable(shown(start.getWindow().getDecorView(), "Mallorca Autumn Break")).performClick();
        assertTrue(ScreenText.await(() -> Shadows.shadowOf(start).peekNextStartedActivity() != null));
        Intent home = Shadows.shadowOf(start).getNextStartedActivity();
        Activity voyage = Robolectric.buildActivity(Class.forName(home.getComponent().getClassName()).asSubclass(Activity.class), home).setup().get();
        // the voyage's map row (its itinerary_map ancillary) opens the itinerary map, offline on the Skobbler map
        assertTrue(ScreenText.await(() -> voyage.findViewById(R.id.photo_airport_iv) != null));
        // Leaves the device with no active network before the map row is tapped.
        Shadows.shadowOf((android.net.ConnectivityManager) voyage.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ScreenText.clickable(voyage.findViewById(R.id.photo_airport_iv)).performClick();
        Intent opened = Shadows.shadowOf(voyage).getNextStartedActivity();
        Context context = RuntimeEnvironment.getApplication();
        // The started intent is resolved through the package manager, and whatever activity the
        // manifest matches it to is built.
        FragmentActivity map = (FragmentActivity) Robolectric.buildActivity(Class.forName(context.getPackageManager()
                .resolveActivity(opened, 0).activityInfo.name).asSubclass(Activity.class), opened).setup().get();
        // Palma as a day-numbered marker
        assertTrue(ScreenText.await(() -> !map.getSupportFragmentManager().getFragments().isEmpty()));
        // The map's first fragment is taken as its RouteLoader.
        RouteLoader itinerary = (RouteLoader) map.getSupportFragmentManager().getFragments().get(0);
        // Both the map view and at least one annotation are awaited before any is read.
        assertTrue(ScreenText.await(() -> itinerary.mapView != null && !((SKMapSurfaceViewIMap) itinerary.mapView).getAllAnnotations().isEmpty()));
        // The first annotation's latitude must be 39.5696, within 0.001.
        assertEquals(39.5696, ((SKMapSurfaceViewIMap) itinerary.mapView).getAllAnnotations().get(0).getLocation().getLatitude(), 0.001);
        // this user's trip (default_new) has a main trip: the sync read it, so the voyage keeps its main trip's hotel
        assertTrue(DatabaseHelper.getInstance(context).hasRows("ZACCOMMODATION", "ZNAME='Hostal Born' AND ZVOYAGEID=202", null));
    }

    /**
     * Scrolls the window's first RecyclerView position by position, idling the main looper so each
     * row binds. It returns true at the first step where the activity's texts hold the text,
     * leaving the list scrolled there so the row can be tapped next. No list, no adapter or no
     * match gives false.
     */
    private static boolean listed(Activity activity, String text) {
        RecyclerView rows = (RecyclerView) shown(activity.getWindow().getDecorView(), RecyclerView.class);
        for (int i = 0; rows != null && rows.getAdapter() != null && i < rows.getAdapter().getItemCount(); i++) {
            rows.scrollToPosition(i);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (ScreenText.of(activity).contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** The names of the main voyage's documents, as the server has them. */
    private static List<String> serverDocuments() throws Exception {
        // Reads the voyage's data from the server through ActivityService and returns the "name"
        // of each entry in voyage.documents, in the server's order.
        JSONArray documents = new JSONObject(ActivityService.fetchVoyage(201, -1, RuntimeEnvironment.getApplication()).data)
                .getJSONObject("voyage").getJSONArray("documents");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < documents.length(); i++) {
            names.add(documents.getJSONObject(i).getString("name"));
        }
        return names;
    }

    /**
     * Climbs from the view showing the name to the ancestor whose parent is the RecyclerView, the
     * whole row item, so lookups inside it stay within that row.
     */
    private static View rowOf(DocumentListFragment list, String name) {
        View row = shown(list.getView(), name);
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        return row;
    }

    /**
     * Builds the activity that the launcher intent names and takes it through setup: create, start
     * and resume.
     */
    private static Activity launch() throws Exception {
        Intent launch = VoyageHome.launchIntent();
        return Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
    }
}
