/*
 * Robolectric test that adds a check-in through the journal's add menu, writes a note on it, and
 * then opens the check-in list and the check-ins' map. The journal is opened and searched with
 * JournalTest's helpers, and the check-in dialogs are found in the journal fragment's child
 * manager. With the network cut, a new map activity must choose the offline map and show the
 * journal's count in its banner. After a zoom, that map's overlay must hold both the check-in and
 * its note.
 */
package com.velbevik.view.journal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.runawaytrips.guides.alicante.R;
import com.velbevik.osm.views.itinerary.DateLayer;
import com.velbevik.osm.views.itinerary.OsmMapView;
import com.velbevik.osm.views.overlay.ItemizedOverlay;
import com.velbevik.view.ScreenText;
import com.velbevik.view.browse.GuideBrowserCheckInListActivity;
import com.velbevik.view.fragment.base.CheckInPlaceDialog;
import com.velbevik.view.fragment.base.CheckInSubjectDialog;
import com.velbevik.view.fragment.journal.list.JournalListFragment;
import com.velbevik.view.fragment.map.BaseMapFragment;
import com.velbevik.view.fragment.journal.list.dialog.album.EntryDialogFragment;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.map.GuideBrowserMapCheckInActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.util.List;

/** A check-in made from the journal's add menu is listed among the check-ins, its row opens its note, and offline the check-ins' map shows it. */
@RunWith(RobolectricTestRunner.class)
public class CheckInTest {

    @Test
    public void aCheckInAtAPlaceIsListedAmongTheCheckIns() throws Exception {
        GuideActivity home = Robolectric.buildActivity(GuideActivity.class).setup().get();
        JournalListFragment journal = JournalTest.openJournal(home);
        journal.getView().findViewById(R.id.fabMainBtn).performClick();
        journal.getView().findViewById(R.id.fabCheckInTitleTV).performClick();
        // The check-in dialogs are child fragments of the journal fragment and are tagged here
        // with Class.getName().
        FragmentManager fm = journal.getChildFragmentManager();
        // The subject dialog must both exist and show its Hotels row before tapText can find that
        // row.
        assertTrue(ScreenText.await(() -> fm.findFragmentByTag(CheckInSubjectDialog.class.getName()) != null
                && ScreenText.dialogShows(fm.getFragments(), "Hotels")));
        // tapText's result is asserted, so a missing row fails here and not at the next wait.
        assertTrue(JournalTest.tapText((CheckInSubjectDialog) fm.findFragmentByTag(CheckInSubjectDialog.class.getName()), "Hotels"));
        assertTrue(ScreenText.await(() -> ScreenText.dialogShows(fm.getFragments(), "Hotel Casa del Mar")));
        assertTrue(JournalTest.tapText(JournalTest.shown(fm, CheckInPlaceDialog.class), "Hotel Casa del Mar"));
        assertTrue(ScreenText.await(() -> JournalTest.texts(JournalTest.rows(journal)).contains("Hotel Casa del Mar")));
        // the check-in's row opens its note (the row gives the place's id, the note is found by the place's row key)
        JournalTest.row(journal, JournalTest.entryOfType(journal, 22).uniqueKey).performClick();
        EntryDialogFragment note = JournalTest.shown(fm, EntryDialogFragment.class);
        // settle lets the note dialog finish its transaction before the test checks isAdded.
        ScreenText.settle();
        assertTrue(note.isAdded());
        ((android.widget.EditText) note.getView().findViewById(R.id.entryTextET)).setText("Quiet rooms");
        note.getView().findViewById(R.id.entrySaveBtn).performClick();
        assertTrue(ScreenText.await(() -> JournalTest.texts(JournalTest.rows(journal)).contains("Quiet rooms")));

        // no screen of the app opens the check-in list (README); leaving it shows the check-ins' map
        GuideBrowserCheckInListActivity checkIns = Robolectric.buildActivity(GuideBrowserCheckInListActivity.class).setup().get();
        assertTrue(ScreenText.await(() -> ScreenText.of(checkIns).contains("Hotel Casa del Mar")));
        assertFalse(ScreenText.of(checkIns).contains("Santa Barbara Castle"));
        checkIns.onBackPressed();
        // Leaving the list must start the check-ins' map activity, which opened checks.
        ScreenText.opened(checkIns, GuideBrowserMapCheckInActivity.class);
        // offline, the check-ins' map is the offline one, with the journal's counts in its banner
        Shadows.shadowOf((ConnectivityManager) checkIns.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        GuideBrowserMapCheckInActivity map = Robolectric.buildActivity(GuideBrowserMapCheckInActivity.class).setup().get();
        TextView places = map.findViewById(R.id.numberOfPlaceTV);
        // The null check stays inside the polled condition because the view was looked up once,
        // before the banner may exist. "1" is the count for the single check-in.
        assertTrue(ScreenText.await(() -> places != null && "1".equals(places.getText().toString())));
        assertTrue(map.findViewById(R.id.topBannerJounralLL).isShown());
        BaseMapFragment<?> fragment = (BaseMapFragment<?>) map.getSupportFragmentManager().findFragmentById(R.id.map_view_container);
        // The map counts as the offline one when mapView is a DateLayer. The field is polled
        // because the map view may be attached after setup.
        assertTrue(ScreenText.await(() -> fragment.mapView instanceof DateLayer));
        // routeOverlay is a private field of OsmMapView, so reflection opens it for the test.
        Field overlay = OsmMapView.class.getDeclaredField("routeOverlay");
        overlay.setAccessible(true);
        // This list is taken once, before the zoom; the await below polls its size.
        List<?> entries = ((ItemizedOverlay<?>) overlay.get(fragment.mapView)).e();
        // a zoom loads the journal's entries: the check-in and its note
        ScreenText.shown(map.getWindow().getDecorView(), "+").performClick();
        assertTrue(ScreenText.await(() -> entries.size() == 2));
    }
}
