/*
 * Robolectric tests that start the guide's home activity, wait until its content has loaded, then
 * tap through the browse lists, the place page dialog, the More panel and the trip's add dialog.
 * They check what the user would see: visible text, the activities started, and rows in the app's
 * database. Each test builds its own GuideActivity and waits for a known tile text before any tap,
 * because the home fills its views after setup and an early tap would find nothing. Small private
 * helpers find a view by its text and click its clickable row, or search fragment and view trees
 * depth first for a given type. The category test ends by restoring the subject selection it
 * changed.
 */
package com.velbevik.view.guide;

import static com.velbevik.view.ScreenText.dialogShows;
import static com.velbevik.view.ScreenText.inDialogs;
import static com.velbevik.view.ScreenText.opened;
import static com.velbevik.view.ScreenText.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;

import com.runawaytrips.guides.alicante.R;
import com.velbevik.database.Database;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.Poi;
import com.velbevik.guide.Trip;
import com.velbevik.view.fragment.map.StartPointDialog;
import com.velbevik.view.ScreenText;
import com.velbevik.view.browse.GuideBrowserListActivity;
import com.velbevik.view.browse.GuideBrowserCouponListActivity;
import com.velbevik.view.browse.GuideBrowserGeofenceListActivity;
import com.velbevik.view.browse.GuideBrowserListPassTourActivity;
import com.velbevik.view.browse.GuideBrowserNearAccomodationListActivity;
import com.velbevik.view.browse.GuideBrowserOnMyWayListActivity;
import com.velbevik.view.trip.TripActivity;
import com.velbevik.Navigator;
import com.velbevik.view.fragment.setting.SettingsDialogFragment;
import com.velbevik.view.fragment.sync.SyncDialogFragment;
import com.velbevik.view.web.WebPageOpener;
import com.velbevik.view.web.WebViewDialog;
import com.velbevik.view.more.HelpListActivity;
import com.velbevik.view.more.MorePanelListActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Browsing a guide from its home: favourites, nearby, the other lists, the More panel. */
@RunWith(RobolectricTestRunner.class)
public class BrowseGuideTest {

    @Test
    public void favouritesListThePlacesMarkedFavourite() {
        // The application context is used only to reach the database through DatabaseHelper.
        Context context = RuntimeEnvironment.getApplication();
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views exist; the await below then waits for the loaded tiles.
        GuideActivity home = Robolectric.buildActivity(GuideActivity.class).setup().get();
        // ScreenText.await polls the condition, and its result is asserted, so the test fails here
        // if "Sights" never appears rather than tapping an empty screen.
        assertTrue(ScreenText.await(() -> ScreenText.of(home).contains("Sights")));
        // A place is marked favourite directly in the database before the tap. The list below must
        // then show Mercado Central and not the castle, so it is built from the stored flag.
        // setFavorite's result is asserted so that a failed write shows up here and not as an
        // empty list.
        assertTrue(Poi.setFavorite(DatabaseHelper.getInstance(context), true, 5));

        home.findViewById(R.id.favoriteBtn).performClick();
        GuideBrowserListActivity list = opened(home, GuideBrowserListActivity.class);
        assertTrue(ScreenText.await(() -> ScreenText.of(list).contains("Mercado Central")));
        // The castle is a place in the guide but is not a favourite, so its absence shows the list
        // is filtered rather than complete.
        assertFalse(ScreenText.of(list).contains("Santa Barbara Castle"));
    }

    @Test
    public void nearbyListsThePlacesAroundThePositionNearestFirst() {
        Context context = RuntimeEnvironment.getApplication();
        // Both location permissions are granted before the home starts, so its location read is
        // allowed.
        Shadows.shadowOf((android.app.Application) context).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled in the shadow so that the fix simulated below counts as
        // coming from an active provider.
        Shadows.shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(38.3461);   // by Postiguet Beach
        here.setLongitude(-0.4761);
        here.setTime(System.currentTimeMillis());
        // The shadow LocationManager keeps this fix as the latest position and reports it to
        // listeners.
        Shadows.shadowOf(manager).simulateLocation(here);

        GuideActivity home = Robolectric.buildActivity(GuideActivity.class).setup().get();
        assertTrue(ScreenText.await(() -> ScreenText.of(home).contains("Sights")));
        home.findViewById(R.id.nearByBtn).performClick();
        // The nearby results appear in a dialog fragment of the home, and the test waits until
        // that dialog shows the beach.
        assertTrue(ScreenText.await(() -> dialogShows(home.getSupportFragmentManager().getFragments(), "Postiguet Beach")));
        // Mercado Central must not be listed, which shows the results are limited to places around
        // the simulated position.
        assertFalse(dialogShows(home.getSupportFragmentManager().getFragments(), "Mercado Central"));
        // the beach, some 15 m away, before the lift, some 80 m away
        androidx.viewpager.widget.ViewPager pages = (androidx.viewpager.widget.ViewPager) shown(
                inDialogs(home.getSupportFragmentManager().getFragments(), "Postiguet Beach").getRootView(), androidx.viewpager.widget.ViewPager.class);
        // instantiateItem at the pager's current index returns the fragment of the page on screen.
        // That page must show the beach, the nearest place.
        Fragment first = (Fragment) pages.getAdapter().instantiateItem(pages, pages.getCurrentItem());
        assertNotNull(shown(first.getView(), "Postiguet Beach"));
    }

    /** Taps the row that shows the text. */
    private static void tap(android.app.Activity activity, String text) {
        // The decor view covers the whole window, so the text is found anywhere on screen. tapRow
        // then clicks the view that ScreenText.clickable returns for it, not the text view itself.
        tapRow(shown(activity.getWindow().getDecorView(), text));
    }

    /**
     * A 1600dp screen height is set so the panel's lower rows fit on screen. A recycling list does
     * not inflate rows outside its visible area, so those rows could not be found by their text.
     */
    @Test
    @Config(qualifiers = "h1600dp")
    public void theMorePanelOpensFromTheGuideWithItsRows() throws Exception {
        GuideActivity home = Robolectric.buildActivity(GuideActivity.class).setup().get();
        assertTrue(ScreenText.await(() -> ScreenText.of(home).contains("Sights")));
        home.findViewById(R.id.moreBtn).performClick();
        MorePanelListActivity more = opened(home, MorePanelListActivity.class);
        assertTrue(ScreenText.await(() -> ScreenText.of(more).contains("Help")));
        // the content's date is the shipped one (December 2025)
        assertTrue(ScreenText.of(more).toString(), ScreenText.of(more).stream().anyMatch(t -> t.contains("2025")));

        // The Help row starts its own activity. The rows tapped after it open dialog fragments
        // inside the panel's first fragment, so those dialogs are looked up in that fragment's
        // child manager.
        tap(more, "Help");
        HelpListActivity help = opened(more, HelpListActivity.class);
        // This assumes the panel is the activity's first fragment. Its child manager hosts the
        // settings, sync, about and legal-page dialogs.
        androidx.fragment.app.FragmentManager panel = more.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager();
        tap(more, "Settings");
        // The dialogs are tagged with Class.toString(), which starts with "class ", so lookups
        // must use that same form and not getName().
        assertTrue(ScreenText.await(() -> panel.findFragmentByTag(SettingsDialogFragment.class.toString()) != null));
        // Both labels are required, so the settings dialog counts as shown only once its content
        // has been laid out.
        assertTrue(ScreenText.await(() -> dialogShows(panel.getFragments(), "Kilometers") && dialogShows(panel.getFragments(), "Home Currency")));
        tap(more, "Update Content. Sync");
        assertTrue(ScreenText.await(() -> panel.findFragmentByTag(SyncDialogFragment.class.toString()) != null));
        tap(more, "About");
        assertTrue(ScreenText.await(() -> panel.findFragmentByTag(WebViewDialog.class.toString()) != null));
        // the app's legal pages
        tap(more, "Privacy policy");
        assertTrue(ScreenText.await(() -> panel.findFragmentByTag(WebPageOpener.class.toString()) != null));
        // a page that the app ships, shown from its address
        String page = Shadows.shadowOf(((WebPageOpener) panel.findFragmentByTag(WebPageOpener.class.toString())).webView).getLastLoadedUrl();
        // Removing the asset URL prefix leaves a path inside the assets. open throws IOException
        // when the app does not ship that file, which fails the test; close releases the stream.
        more.getAssets().open(page.replace("file:///android_asset/", "")).close();
        // its one article opens at once
        assertTrue(ScreenText.await(() -> dialogShows(help.getSupportFragmentManager().getFragments(), "Using the guide offline")));
    }

    @Test
    public void thePlacePageMarksAFavouriteAndSendsACorrection() {
        GuideActivity home = Robolectric.buildActivity(GuideActivity.class).setup().get();
        assertTrue(ScreenText.await(() -> ScreenText.of(home).contains("Sights")));
        tap(home, "Sights");
        GuideBrowserListActivity list = opened(home, GuideBrowserListActivity.class);
        assertTrue(ScreenText.await(() -> ScreenText.of(list).contains("Santa Barbara Castle")));
        tap(list, "Santa Barbara Castle");
        // The place page is a dialog fragment of the list activity, and later text lookups search
        // these fragments.
        List<Fragment> shown = list.getSupportFragmentManager().getFragments();
        assertTrue(ScreenText.await(() -> dialogShows(shown, "\u2661 Favorites")));
        // the guide's castle has its share id: its page offers Share
        assertTrue(ScreenText.await(() -> inDialogs(shown, "\u2661 Favorites").getRootView().findViewById(R.id.shareBtn2).getVisibility() == View.VISIBLE));

        // the page's Back lies within its window, below the page
        View back = inDialogs(shown, "\u2661 Favorites").getRootView().findViewById(R.id.backBtn);
        // Back must have a positive height, and its parent must reach at least Back's bottom edge,
        // so the button is laid out and not cut off.
        assertTrue(back.getHeight() > 0 && ((View) back.getParent()).getHeight() >= back.getBottom());
        // Clicking the view that shows the favourite label toggles it. The test waits for the
        // filled heart and then checks the stored flag.
        inDialogs(shown, "\u2661 Favorites").performClick();
        assertTrue(ScreenText.await(() -> dialogShows(shown, "\u2665 Favorites")));
        Database db = DatabaseHelper.getInstance(list);
        // The row with Z_PK=1 must now hold ZFAVORITE=1, so the toggle was written to the database
        // and not only to the label.
        assertTrue(db.hasRows("ZPOI", "Z_PK=1 AND ZFAVORITE=1", null));

        inDialogs(shown, "Suggest a correction").performClick();
        assertTrue(ScreenText.await(() -> dialogShows(shown, "Description")));
        // findEdit walks the latest dialog's view tree and returns its first EditText, because the
        // correction field is reached here without an id.
        findEdit(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText("Closed on Mondays");
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The positive button stores the correction in ZSUGGESTPOICORRECTION with ZIDMTRIP=1001
        // and the typed text. The check is awaited because the write may finish after the click
        // returns.
        assertTrue(ScreenText.await(() -> db.hasRows("ZSUGGESTPOICORRECTION", "ZIDMTRIP=1001 AND ZINFO='Closed on Mondays'", null)));

        inDialogs(shown, "Add to your itinerary").performClick();
        // The visit must link ZPOI=1001 to the main trip's primary key, which is passed as a bound
        // argument instead of being built into the SQL.
        assertTrue(ScreenText.await(() -> db.hasRows("ZVISIT", "ZPOI=1001 AND ZTRIP=?", new String[]{String.valueOf(Trip.getMainTrip(db).pk)})));
        inDialogs(shown, "Directions").performClick();
        // shownFragment also searches child managers, because the start point dialog may be nested
        // below the page's own fragment.
        assertTrue(ScreenText.await(() -> shownFragment(shown, StartPointDialog.class) != null));
        // from the user's position, the route screen opens
        Location here = new Location("gps");
        here.setLatitude(38.34);
        here.setLongitude(-0.49);
        here.setTime(System.currentTimeMillis());
        // The position is put into LocationCache before the first option of the start point dialog
        // is chosen.
        com.velbevik.location.LocationCache.getInstance().setLocation(here);
        ((androidx.appcompat.app.AlertDialog) ((StartPointDialog) shownFragment(shown, StartPointDialog.class)).getDialog())
                .getListView().performItemClick(null, 0, 0);
        // The route screen's intent must carry MapMode.ROUTAGE's id under EXTRA_MODE. The default
        // of -1 makes a missing extra fail the assertion.
        Intent route = Shadows.shadowOf(list).getNextStartedActivity();
        assertEquals(com.velbevik.enums.MapMode.ROUTAGE.id, route.getIntExtra(com.velbevik.view.map.MapViewActivity.EXTRA_MODE, -1));
    }

    /** The fragment of the type among the fragments (or theirs). */
    private static Fragment shownFragment(List<Fragment> fragments, Class<?> type) {
        // Depth first: each fragment is tested, then its own children, before its next sibling.
        // The first match is returned, or null if none is found; this can recurse as deep as the
        // fragments are nested.
        for (Fragment fragment : fragments) {
            Fragment found = type.isInstance(fragment) ? fragment : shownFragment(fragment.getChildFragmentManager().getFragments(), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void aPhotoAddedToAPlaceShowsAmongItsPhotos() throws Exception {
        GuideActivity home = Robolectric.buildActivity(GuideActivity.class).setup().get();
        assertTrue(ScreenText.await(() -> ScreenText.of(home).contains("Sights")));
        tap(home, "Sights");
        GuideBrowserListActivity list = opened(home, GuideBrowserListActivity.class);
        assertTrue(ScreenText.await(() -> ScreenText.of(list).contains("Explanada de Espana")));
        tap(list, "Explanada de Espana");
        List<Fragment> shown = list.getSupportFragmentManager().getFragments();
        assertTrue(ScreenText.await(() -> dialogShows(shown, "Photos") && dialogShows(shown, "Explanada de Espana")));
        // the pager opens at the tapped place (in the list's order): its postcard is of that place
        inDialogs(shown, "Postcard").performClick();
        // The pager opens at the tapped place, so the postcard intent must carry 2 under
        // ID_POI_KEY. The default of -1 makes a missing extra fail.
        assertEquals(2, Shadows.shadowOf(list).getNextStartedActivity().getIntExtra("ID_POI_KEY", -1));
        // the place's own page (its neighbours' pages are made too)
        shown((View) inDialogs(shown, "Explanada de Espana").getParent(), "Photos").performClick();
        assertTrue(ScreenText.await(() -> inDialogs(shown, "Take picture") != null));
        View photos = inDialogs(shown, "Take picture").getRootView();
        TextView count = photos.findViewById(R.id.titleNumberOfPhotos);
        // the guide's own photo of the place
        assertTrue(ScreenText.await(() -> "1/1".contentEquals(count.getText())));

        // the user lets the app use the camera; with no picker on the phone the camera opens, and he takes a photo
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        photos.findViewById(R.id.takePictureBtn).performClick();
        ScreenText.settle();
        // The camera is started for a result, so its intent can be handed back to the activity
        // below through receiveResult.
        Intent camera = Shadows.shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A 16 by 12 JPEG is written to the cache's camera/photo.jpg before the result arrives.
        // The count going up to /2 shows that the app read a photo from there.
        java.io.File photo = new java.io.File(new java.io.File(list.getCacheDir(), "camera"), "photo.jpg");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(16, 12, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // RESULT_OK comes with an empty intent: the activity gets no data back and must find the
        // image on its own.
        Shadows.shadowOf(list).receiveResult(camera, android.app.Activity.RESULT_OK, new Intent());
        // Only the total is checked with endsWith, because the index shown before the slash can
        // change when the photo is added.
        assertTrue(ScreenText.await(() -> count.getText().toString().endsWith("/2")));
        // kept for the place, to be suggested to the server
        assertTrue(DatabaseHelper.getInstance(list).hasRows("ZPICTURE", "ZPOI=1002 AND ZISSUGGEST=1", null));
        // he captions it: the photo keeps its one row, at the place, now with the caption
        ScreenText.clickable(shown(photos, "Write a note")).performClick();
        ScreenText.settle();
        // The note editor is looked up recursively among the list's fragments, because it can be
        // nested.
        Fragment editor = shownFragment(list.getSupportFragmentManager().getFragments(), com.velbevik.view.fragment.picture.EditNoteFragment.class);
        ((android.widget.EditText) editor.getView().findViewById(R.id.noteET)).setText("Seafront at dusk");
        editor.getView().findViewById(R.id.saveBtn).performClick();
        assertTrue(ScreenText.await(() -> DatabaseHelper.getInstance(list).hasRows("ZPICTURE", "ZPOI=1002 AND ZCAPTION='Seafront at dusk'", null)));
        // No suggested photo may lack the caption, so the caption went to the existing row and did
        // not create a second one.
        assertFalse(DatabaseHelper.getInstance(list).hasRows("ZPICTURE", "ZISSUGGEST=1 AND ifnull(ZCAPTION,'')!='Seafront at dusk'", null));
        // the photo has no position: with no guide's map current, the picker still opens
        com.velbevik.tools.AppSession.setSessionKey("", list);
        com.velbevik.tools.AppSettings.getInstance(list).currentRegionCache = null;
        ScreenText.clickable(shown(photos, "Map")).performClick();
        assertEquals(com.velbevik.view.map.LocateOnMapActivity.class.getName(),
                Shadows.shadowOf(list).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // he places it on the Alicante guide's map, and it keeps its one row at the place
        com.velbevik.tools.AppSession.setSessionKey("alicante_baleares", list);
        ScreenText.clickable(shown(photos, "Map")).performClick();
        Intent locate = Shadows.shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(com.velbevik.view.map.LocateOnMapActivity.class.getName(), locate.getComponent().getClassName());
        android.os.Bundle position = new android.os.Bundle();
        position.putDouble("center_latitude_key", 38.3405);
        position.putDouble("center_longitude_key", -0.4830);
        // The result bundle sits under LOCATION_BUNDLE_KEY with center_latitude_key and
        // center_longitude_key, the same form that GuideHomeTest uses for a new place.
        Shadows.shadowOf(list).receiveResult(locate, android.app.Activity.RESULT_OK, new Intent().putExtra("LOCATION_BUNDLE_KEY", position));
        assertTrue(ScreenText.await(() -> DatabaseHelper.getInstance(list).hasRows("ZPICTURE", "ZISSUGGEST=1 AND ZLATITUDE=38.3405", null)));
        // No suggested photo may have another place or a missing caption, so setting the position
        // updated the same single row.
        assertFalse(DatabaseHelper.getInstance(list).hasRows("ZPICTURE", "ZISSUGGEST=1 AND (ifnull(ZPOI,0)!=1002 OR ifnull(ZCAPTION,'')!='Seafront at dusk')", null));
    }

    /**
     * Depth first: the view itself is returned if it is an EditText; otherwise each child is
     * searched in order. The instanceof check in the loop condition stops at leaf views, and null
     * means none was found.
     */
    private static android.widget.EditText findEdit(View view) {
        if (view instanceof android.widget.EditText) {
            return (android.widget.EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            android.widget.EditText found = findEdit(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void theTopToursTileListsTheGuidesTours() {
        GuideActivity home = Robolectric.buildActivity(GuideActivity.class).setup().get();
        assertTrue(ScreenText.await(() -> ScreenText.of(home).contains("Sights")));
        // the top tours' tile says what it lists
        tap(home, "Top tours");
        GuideBrowserListPassTourActivity tours = opened(home, GuideBrowserListPassTourActivity.class);
        assertTrue(ScreenText.await(() -> ScreenText.of(tours).contains("Old Town Walking Tour")));
        // The castle is a sight and not a tour, so its absence shows the tile lists tours only.
        assertFalse(ScreenText.of(tours).contains("Santa Barbara Castle"));
    }

    /**
     * The tall screen makes room for the coupon and alert tiles and the rows below them, so they
     * are laid out and can be found by text.
     */
    @Test
    @Config(qualifiers = "h1600dp")
    public void theCouponAndAlertTilesListTheirPlacesAndATownNarrowsAList() {
        GuideActivity home = Robolectric.buildActivity(GuideActivity.class).setup().get();
        assertTrue(ScreenText.await(() -> ScreenText.of(home).contains("Alerts nearby")));
        tap(home, "Coupons");
        GuideBrowserCouponListActivity coupons = opened(home, GuideBrowserCouponListActivity.class);
        assertTrue(ScreenText.await(() -> ScreenText.of(coupons).contains("Tapas tasting: 10% off")));
        assertFalse(ScreenText.of(coupons).contains("Santa Barbara Castle"));
        // a search asked for on the list offers the coupons' towns: one narrows the list
        coupons.onSearchRequested();
        List<Fragment> shown = coupons.getSupportFragmentManager().getFragments();
        assertTrue(ScreenText.await(() -> inDialogs(shown, "El Campello") != null));
        assertNull("a town's row holds its name and toggle alone", inDialogs(shown, "Book your hotel"));
        tapRow(inDialogs(shown, "El Campello"));
        // Tapping El Campello hides the tapas coupon, while the boat trip stays listed.
        assertTrue(ScreenText.await(() -> !ScreenText.of(coupons).contains("Tapas tasting: 10% off")));
        assertTrue(ScreenText.of(coupons).contains("Boat trip: 2 for 1"));
        // the places the user gets alerts near: the geofenced ones only
        tap(home, "Alerts nearby");
        GuideBrowserGeofenceListActivity alerts = opened(home, GuideBrowserGeofenceListActivity.class);
        assertTrue(ScreenText.await(() -> ScreenText.of(alerts).contains("Benacantil lift")));
        // Canalejas viewpoint is a place but has no geofence, so it must not appear among the
        // alerts.
        assertFalse(ScreenText.of(alerts).contains("Canalejas viewpoint"));
    }

    @Test
    @Config(qualifiers = "h1600dp")
    public void aSubjectsCategoryDialogNarrowsItsList() {
        GuideActivity home = Robolectric.buildActivity(GuideActivity.class).setup().get();
        assertTrue(ScreenText.await(() -> ScreenText.of(home).contains("Things to see")));
        tap(home, "Things to see");
        List<Fragment> shown = home.getSupportFragmentManager().getFragments();
        // Things to see opens a dialog on the home that lists subjects. The Sights row then leads
        // to its category choice.
        assertTrue(ScreenText.await(() -> inDialogs(shown, "Sights") != null));
        tapRow(inDialogs(shown, "Sights"));
        // the sights are of two categories: the category dialog offers them
        assertTrue(ScreenText.await(() -> inDialogs(shown, "Beaches") != null));
        tapRow(inDialogs(shown, "Beaches"));
        GuideBrowserListActivity list = opened(home, GuideBrowserListActivity.class);
        assertTrue(ScreenText.await(() -> ScreenText.of(list).contains("Postiguet Beach")));
        assertFalse(ScreenText.of(list).contains("Santa Barbara Castle"));
        // the guide's sights as shipped, for the other tests
        com.velbevik.guide.CategoryQuery.updateSubjectSelection(301, 1, DatabaseHelper.getInstance(home));
    }

    @Test
    public void theTripsAddDialogOpensThePlacesOnMyWayAndNearTheAccommodation() {
        GuideActivity home = Robolectric.buildActivity(GuideActivity.class).setup().get();
        // Each call opens a new TripActivity from the home. The second trip screen below is opened
        // the same way rather than by going back from the first.
        Navigator.openTrip(home);
        TripActivity trip = opened(home, TripActivity.class);
        addFrom(trip, "on my way");
        GuideBrowserOnMyWayListActivity onMyWay = opened(trip, GuideBrowserOnMyWayListActivity.class);
        assertTrue(ScreenText.await(() -> ScreenText.of(onMyWay).contains("Santa Barbara Castle")));
        Navigator.openTrip(home);
        TripActivity again = opened(home, TripActivity.class);
        addFrom(again, "near my accommodation");
        GuideBrowserNearAccomodationListActivity near = opened(again, GuideBrowserNearAccomodationListActivity.class);
        assertTrue(ScreenText.await(() -> ScreenText.of(near).contains("Hotel Casa del Mar")));
    }

    /** Opens the trip's add dialog and taps the row of its afternoon's list that shows the text. */
    private static void addFrom(TripActivity trip, String row) {
        // The floating button opens a menu whose add entry leads to a dialog of the day's parts.
        // The row tapped there opens one of the browse lists.
        View fab = trip.findViewById(R.id.fabMainBtn);
        // the menu takes its entries once the trip is loaded
        assertTrue(ScreenText.await(() -> fab.getVisibility() == View.VISIBLE && trip.findViewById(R.id.fabAddLL).hasOnClickListeners()));
        fab.performClick();
        trip.findViewById(R.id.fabAddLL).performClick();
        assertTrue(ScreenText.await(() -> inDialogs(trip.getSupportFragmentManager().getFragments(), "Afternoon") != null));
        tapRow(inDialogs(trip.getSupportFragmentManager().getFragments(), "Afternoon"));
        assertTrue(ScreenText.await(() -> inDialogs(trip.getSupportFragmentManager().getFragments(), row) != null));
        tapRow(inDialogs(trip.getSupportFragmentManager().getFragments(), row));
    }

    /**
     * Clicks the view that ScreenText.clickable returns for the row, since the text view alone may
     * not handle clicks.
     */
    private static void tapRow(View row) {
        ScreenText.clickable(row).performClick();
    }
}
