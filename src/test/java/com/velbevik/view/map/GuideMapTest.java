/*
 * Installs the free Alicante guide from the guide list and drives its map screens under
 * Robolectric, checking markers, balloons, start-point choices, routes and the cancel button. The
 * install clicks the guide's row, captures the download service's intent and runs that service by
 * hand, then clicks the row again to open the guide home. The other helpers build on that home:
 * openMap follows the map button, mapOf finds the map fragment two fragment managers deep, and
 * offlineMapWithCastleBalloon gives three tests their common start. Favorite flags and the
 * SHOW_FAVORITE setting live in singletons that outlive a test, so the @After hook resets them
 * after each one. The ship-reminder test starts from a fired voyage alarm and its notification
 * instead.
 */
package com.velbevik.view.map;

import static com.velbevik.view.ScreenText.dialogShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.location.LocationManager;
import com.velbevik.services.CruiseReceiver;
import com.velbevik.view.travel.GuideVoyageActivity;
import org.mapsforge.a.a.a_2;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.runawaytrips.guides.alicante.R;
import com.velbevik.dao.services.DownloadService;
import com.velbevik.osm.views.itinerary.OsmMapView;
import com.velbevik.osm.views.overlay.ItemizedOverlay;
import com.velbevik.osm.views.overlay.OverlayItem;
import com.velbevik.view.GuideIAMtripActivity;
import com.velbevik.view.ScreenText;
import com.velbevik.view.fragment.map.BaseMapFragment;
import com.velbevik.view.guide.GuideActivity;

import android.location.Location;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.Poi;
import com.velbevik.osm.bounds.AirportPoint;
import com.skobbler.ngx.map.SKMapSurfaceView;
import com.skobbler.ngx.map.SKPolyline;

import com.velbevik.enums.MapMode;
import com.velbevik.location.LocationCache;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.component.BannerGallery;
import com.velbevik.view.fragment.map.GpsPositionPickerFragment;
import com.velbevik.view.fragment.map.StartPointDialog;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/** The guide's map: its places as markers, a marker's balloon opening the place's page. */
@RunWith(RobolectricTestRunner.class)
public class GuideMapTest {

    /** The installed free guide's home, as the guide list opens it. */
    public static GuideActivity guideHome() {
        // The install needs mounted external storage and a file system with free space, so both
        // come before the guide list is built.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Robolectric's registerStats takes the block count, free blocks and available blocks,
        // here 100000 each for internal and external storage.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        GuideIAMtripActivity list = Robolectric.buildActivity(GuideIAMtripActivity.class).setup().get();
        // The guide list loads asynchronously, so the test waits for Alicante to appear before it
        // looks for the row.
        assertTrue(ScreenText.await(() -> ScreenText.of(list).contains("Alicante")));
        // While the guide is not yet installed, this first click starts the download service
        // rather than opening the guide.
        row(list, "Alicante").performClick();
        assertTrue(ScreenText.await(() -> Shadows.shadowOf(list.getApplication()).peekNextStartedService() != null));
        // Robolectric records started services but never runs them, so the captured intent is
        // handed to a built IntentService whose handleIntent performs the install on the test
        // thread.
        Robolectric.buildIntentService(DownloadService.class, Shadows.shadowOf(list.getApplication()).getNextStartedService())
                .create().handleIntent();
        // Lets the list reload after the install, so the second click hits the row of the
        // installed guide.
        ScreenText.settle();
        row(list, "Alicante").performClick();
        // Picks up the GuideActivity that the second click started.
        GuideActivity home = ScreenText.opened(list, GuideActivity.class);
        assertTrue(ScreenText.await(() -> ScreenText.of(home).contains("Sights")));
        return home;
    }

    /** The list's row of the guide, once the list (reloaded after an install) shows it. */
    private static View row(GuideIAMtripActivity activity, String title) {
        // A one-element array because the lambda can only capture effectively final locals; the
        // predicate stores the matching row in it.
        View[] row = new View[1];
        // The result of await is ignored on purpose: the null check below reports which title was
        // missing.
        ScreenText.await(() -> {
            // The RecyclerView is looked up again on each poll, and only its laid-out children are
            // searched, so a row scrolled out of view is not found.
            RecyclerView rows = activity.findViewById(R.id.recyclerViewList);
            for (int i = 0; i < rows.getChildCount(); i++) {
                // Children without a poiTitleTV view give null here and are skipped.
                TextView titleView = rows.getChildAt(i).findViewById(R.id.poiTitleTV);
                // contentEquals compares with the CharSequence itself, so styled text matches as
                // long as its characters equal the title.
                if (titleView != null && title.contentEquals(titleView.getText())) {
                    row[0] = rows.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        if (row[0] == null) {
            throw new AssertionError("no row " + title);
        }
        return row[0];
    }

    /** The map screen that the home's map button opens. */
    static MapViewActivity openMap(GuideActivity home) {
        // The map button only records a started intent; the class check below makes sure it
        // targets MapViewActivity before that intent is used.
        home.findViewById(R.id.mapBtn).performClick();
        Intent intent = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(MapViewActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric does not launch started activities, so the intent is built into an activity
        // here, with its extras intact.
        return Robolectric.buildActivity(MapViewActivity.class, intent).setup().get();
    }

    /**
     * The map fragment sits one level down: the activity's first fragment hosts it in its own
     * child fragment manager. The method waits until both levels are non-empty, then casts the
     * first child.
     */
    static BaseMapFragment<?> mapOf(MapViewActivity map) {
        assertTrue(ScreenText.await(() -> !map.getSupportFragmentManager().getFragments().isEmpty()
                && !map.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments().isEmpty()));
        return (BaseMapFragment<?>) map.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments().get(0);
    }

    /** The offline map's markers of places. */
    private static List<?> markers(OsmMapView view) throws Exception {
        // routeOverlay is private in OsmMapView, so it is read by reflection. Callers keep the
        // returned list and poll its size while markers load and when the favorites filter
        // changes.
        Field markers = OsmMapView.class.getDeclaredField("routeOverlay");
        markers.setAccessible(true);
        return ((ItemizedOverlay<?>) markers.get(view)).e();
    }

    /** The points of the route line on the route screen's map. */
    private static List<?> routeLine(View view) throws Exception {
        // On an SKMapSurfaceView the private polylines map is read and its entry under key 700 is
        // taken. A missing entry gives an empty list, which the tests read as no route drawn.
        if (view instanceof SKMapSurfaceView) {
            Field lines = SKMapSurfaceView.class.getDeclaredField("polylines");
            lines.setAccessible(true);
            SKPolyline line = ((java.util.Map<?, SKPolyline>) lines.get(view)).get(700);
            return line == null ? List.of() : line.getNodes();
        }
        // Otherwise the search goes depth-first through the child views. For a view that is not a
        // ViewGroup the loop does not run, and null comes back.
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            List<?> line = routeLine(((android.view.ViewGroup) view).getChildAt(i));
            // The first subtree holding a map surface wins. Callers call isEmpty on the result
            // directly, so the decor view must contain an SKMapSurfaceView.
            if (line != null) {
                return line;
            }
        }
        return null;
    }

    /** Marks the place a favorite and chooses Favorites in the map's display options. */
    static void showFavoritesOnly(MapViewActivity map, String place) {
        // Finds the place's primary key by its exact name. The assertion fails the test if no ZPOI
        // row has that name, and try-with-resources closes the cursor.
        try (Cursor row = DatabaseHelper.getInstance(map).rawQuery("SELECT Z_PK FROM ZPOI WHERE ZNAME = ?", new String[]{place})) {
            assertTrue(row.moveToFirst());
            // The favorite flag is written before the filter is chosen, so the filtered map has
            // exactly this place to show.
            Poi.setFavorite(DatabaseHelper.getInstance(map), true, row.getInt(0));
        }
        map.findViewById(R.id.displayOptionMapBtn).performClick();
        // Lets the DisplayOptions dialog fragment commit on the host's child manager before it is
        // looked up by tag.
        ScreenText.settle();
        Fragment host = map.getSupportFragmentManager().getFragments().get(0);
        DialogFragment options = (DialogFragment) host.getChildFragmentManager().findFragmentByTag("DisplayOptions");
        ListView choices = ((AlertDialog) options.getDialog()).getListView();
        // Position 1 must be Favorites. performItemClick with a null view, position 1 and id 1
        // fires the list's item listener as a tap on that row would.
        assertEquals("Favorites", choices.getItemAtPosition(1));
        choices.performItemClick(null, 1, 1);
    }

    /**
     * Runs after every test, including failed ones, so the next test starts with all places shown.
     */
    @After
    public void allPlacesAsShipped() {
        allPlaces();
    }

    /** The setting and the database helper (statics) outlive a test: all places, no favorite. */
    static void allPlaces() {
        // One preference write switches the map back to all places, and one UPDATE clears every
        // favorite flag, whichever test set it.
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).putBoolean("SHOW_FAVORITE", false);
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).execSql("UPDATE ZPOI SET ZFAVORITE = 0 WHERE ZFAVORITE = 1");
    }

    /** The offline exploration map from the guide home, with the castle's balloon shown. */
    static MapViewActivity offlineMapWithCastleBalloon() throws Exception {
        GuideActivity home = guideHome();
        // With no active network the map opens in its offline form, which the cast to OsmMapView
        // below relies on.
        ConnectivityManager network = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(network).setActiveNetworkInfo(null);
        MapViewActivity map = openMap(home);
        BaseMapFragment<?> fragment = mapOf(map);
        // mapView is set asynchronously, so the test waits until it exists before reading its
        // markers.
        assertTrue(ScreenText.await(() -> fragment.mapView != null));
        OsmMapView view = (OsmMapView) fragment.mapView;
        List<?> items = markers(view);
        // Waits until more than one marker has loaded, so the loop below has several markers to
        // try.
        assertTrue(ScreenText.await(() -> items.size() > 1));
        // the camera is on the guide's region
        assertEquals(38.35, view.getCenterPoint().getLatitude(), 0.05);

        // a tap on a marker shows its place in the balloon
        TextView balloon = map.findViewById(R.id.balloon_item_title);
        // toArray copies the markers, so changes to the overlay's list while balloons open do not
        // disturb the loop. Each marker is tried in turn until the balloon's title reads the
        // castle.
        for (Object item : items.toArray()) {
            ((OverlayItem<?>) item).d();
            ScreenText.settle();
            if ("Santa Barbara Castle".contentEquals(balloon.getText())) {
                break;
            }
        }
        // If no marker brought up the castle, the balloon still shows the last one tried and this
        // assertion fails.
        assertEquals("Santa Barbara Castle", balloon.getText().toString());
        return map;
    }

    @Test
    public void offlineTheMapShowsTheGuidesPlacesAndABalloonOpensAPlace() throws Exception {
        MapViewActivity map = offlineMapWithCastleBalloon();
        BaseMapFragment<?> fragment = mapOf(map);
        // A tap on the balloon's body opens the place as a dialog among the map fragment's child
        // fragments.
        map.findViewById(R.id.balloon_main_layout).performClick();
        assertTrue(ScreenText.await(() -> dialogShows(fragment.getChildFragmentManager().getFragments(),
                "Santa Barbara Castle")));
    }

    @Test
    public void offlineWithFavoritesChosenOnlyTheFavoritesAreMarkers() throws Exception {
        MapViewActivity map = offlineMapWithCastleBalloon();
        // The list is taken before the filter changes and then polled, so the same list shows the
        // filtered markers.
        List<?> items = markers((OsmMapView) mapOf(map).mapView);
        showFavoritesOnly(map, "Santa Barbara Castle");
        // Passes once exactly one marker remains and its d field, cast to AirportPoint, is named
        // for the castle.
        assertTrue(ScreenText.await(() -> items.size() == 1
                && "Santa Barbara Castle".equals(((AirportPoint) ((OverlayItem<?>) items.get(0)).d).name)));
    }

    /** The start points offered by the balloon's directions. */
    private static ListView startPointChoices(MapViewActivity map, BaseMapFragment<?> fragment) {
        // The balloon's directions link opens a StartPointDialog tagged with its class name.
        // settle lets that transaction commit before the lookup.
        map.findViewById(R.id.directionTV).performClick();
        ScreenText.settle();
        StartPointDialog dialog = (StartPointDialog) fragment.getChildFragmentManager().findFragmentByTag(StartPointDialog.class.getName());
        return ((AlertDialog) dialog.getDialog()).getListView();
    }

    @Test
    public void directionsFromThePickedStartOpenTheRoute() throws Exception {
        MapViewActivity map = offlineMapWithCastleBalloon();
        BaseMapFragment<?> fragment = mapOf(map);
        // The fix goes into LocationCache before the dialog opens, so choosing My position finds a
        // location at 38.3400, -0.4900.
        Location here = new Location("gps");
        here.setLatitude(38.3400);
        here.setLongitude(-0.4900);
        here.setTime(System.currentTimeMillis());
        LocationCache.getInstance().setLocation(here);
        ListView choices = startPointChoices(map, fragment);
        assertEquals("My position", choices.getItemAtPosition(0));
        // Position 0 is My position. The pick stores the start in the preferences and starts
        // MapViewActivity in ROUTAGE mode.
        choices.performItemClick(null, 0, 0);
        Intent route = Shadows.shadowOf(map).getNextStartedActivity();
        assertEquals(MapViewActivity.class.getName(), route.getComponent().getClassName());
        assertEquals(MapMode.ROUTAGE.id, route.getIntExtra(MapViewActivity.EXTRA_MODE, -1));
        // The stored start latitude must be 38.34 within 0.001, so it matches the cached fix.
        assertEquals(38.34, AppPreferences.getStartLatitude(map), 0.001);
        // back online, the route screen still gets its routing map
        ConnectivityManager network = (ConnectivityManager) map.getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The route intent is built by hand because Robolectric does not open started activities.
        MapViewActivity routing = Robolectric.buildActivity(MapViewActivity.class, route).setup().get();
        // the route from the user's position to the castle, with its advices
        BannerGallery advices = routing.findViewById(R.id.directionBannerGallery1);
        // The banner gallery gets an adapter with entries once the route's directions are
        // computed.
        assertTrue(ScreenText.await(() -> advices.getAdapter() != null && advices.getAdapter().getCount() > 0));
        assertEquals("Santa Barbara Castle", ((TextView) routing.findViewById(R.id.destinationFinalTV)).getText().toString());
        // a place's marker on the route map shows its balloon, whose tap opens the place
        BaseMapFragment<?> routeMap = mapOf(routing);
        // The callout view is taken once up front; each annotation is selected through the
        // fragment's listener until the callout shows the castle.
        View callout = ((com.velbevik.map.SKMapSurfaceViewIMap) routeMap.mapView).getCalloutView();
        for (com.skobbler.ngx.map.SKAnnotation annotation : ((com.velbevik.map.SKMapSurfaceViewIMap) routeMap.mapView).getAllAnnotations()) {
            ((com.skobbler.ngx.map.maplistener.SKAnnotationListener) routeMap).onAnnotationSelected(annotation);
            if (ScreenText.shown(callout, "Santa Barbara Castle") != null) {
                break;
            }
        }
        // Taps the clickable view that shows the castle's name inside the callout.
        ScreenText.clickable(ScreenText.shown(callout, "Santa Barbara Castle")).performClick();
        assertTrue(ScreenText.await(() -> dialogShows(routeMap.getChildFragmentManager().getFragments(), "Santa Barbara Castle")));
        // Cancel takes the route off the map
        assertTrue(!routeLine(routing.getWindow().getDecorView()).isEmpty());
        routing.findViewById(R.id.cancelIV).performClick();
        assertTrue(routeLine(routing.getWindow().getDecorView()).isEmpty());
    }

    @Test
    public void directionsFromAPointSetOnTheMapOpenTheRoute() throws Exception {
        MapViewActivity map = offlineMapWithCastleBalloon();
        BaseMapFragment<?> fragment = mapOf(map);
        ListView choices = startPointChoices(map, fragment);
        assertEquals("Location on Map", choices.getItemAtPosition(1));
        choices.performItemClick(null, 1, 1);
        ScreenText.settle();
        // the picker's map opens on the castle, where the user sets the start
        GpsPositionPickerFragment picker = (GpsPositionPickerFragment) fragment.getChildFragmentManager()
                .findFragmentByTag(GpsPositionPickerFragment.class.getName());
        BaseMapFragment<?> pickerMap = (BaseMapFragment<?>) picker.getChildFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP");
        assertTrue(ScreenText.await(() -> pickerMap.getMapCenter() != null && Math.abs(pickerMap.getMapCenter().getLatitude() - 38.3490) < 0.001));
        picker.getView().findViewById(R.id.setBtn).performClick();
        Intent route = Shadows.shadowOf(map).getNextStartedActivity();
        assertEquals(MapMode.ROUTAGE.id, route.getIntExtra(MapViewActivity.EXTRA_MODE, -1));
        assertEquals(38.3490, AppPreferences.getStartLatitude(map), 0.001);
    }

    @Test
    public void theShipReminderShowsTheRouteFromThePositionBackToTheShip() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Location permissions and an enabled GPS provider let the voyage screen receive the
        // simulated fix below.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = app.getSystemService(LocationManager.class);
        Shadows.shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // the cruise's back-on-board alarm, with the ship at the harbour, goes off
        CruiseReceiver.scheduleVoyageAlarm(1, System.currentTimeMillis() + 60000, new a_2(38.3380, -0.4790), app);
        ShadowAlarmManager alarms = Shadows.shadowOf(app.getSystemService(AlarmManager.class));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ScreenText.settle();
        // The alarm's receiver posts a notification, and the first one posted is the reminder.
        Notification shown = Shadows.shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        // The saved intent of the notification's PendingIntent stands for a tap, and it must
        // resolve to GuideVoyageActivity in the manifest.
        Intent tap = Shadows.shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(GuideVoyageActivity.class.getName(), app.getPackageManager().resolveActivity(tap, 0).activityInfo.name);
        GuideVoyageActivity voyage = Robolectric.buildActivity(GuideVoyageActivity.class, tap).setup().get();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(38.3452);
        here.setLongitude(-0.4810);
        here.setTime(System.currentTimeMillis());
        // The GPS fix at 38.3452, -0.4810 goes to the voyage screen, which then starts the route
        // activity.
        Shadows.shadowOf(locations).simulateLocation(here);
        assertTrue(ScreenText.await(() -> Shadows.shadowOf(voyage).peekNextStartedActivity() != null));
        Intent route = Shadows.shadowOf(voyage).getNextStartedActivity();
        assertEquals(MapViewActivity.class.getName(), app.getPackageManager().resolveActivity(route, 0).activityInfo.name);
        MapViewActivity routing = Robolectric.buildActivity(MapViewActivity.class, route).setup().get();
        BannerGallery advices = routing.findViewById(R.id.directionBannerGallery1);
        assertTrue(ScreenText.await(() -> advices.getAdapter() != null && advices.getAdapter().getCount() > 0));
        // The destination banner names the ship rather than a guide place.
        assertEquals("Ship", ((TextView) routing.findViewById(R.id.destinationFinalTV)).getText().toString());
        assertTrue(!routeLine(routing.getWindow().getDecorView()).isEmpty());
        routing.findViewById(R.id.cancelIV).performClick();
        assertTrue(routeLine(routing.getWindow().getDecorView()).isEmpty());
    }
}
