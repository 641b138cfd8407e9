/*
 * Drives the journal's sync end to end through the UI. Notes are written in the journal list, a
 * pull to refresh starts the upload, and the test reads the server's /journals JSON over HTTP to
 * check what arrived. Each test then finishes the activity, wipes the local journal tables and
 * user data, signs in again and expects the notes to come back into the list. The journal list is
 * reached and read through JournalTest's static helpers openJournal, texts and rows.
 */
package com.velbevik.view.journal;

import com.velbevik.view.travel.VoyageHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.runawaytrips.guides.alicante.R;
import com.velbevik.dao.services.AppSyncIntentService;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.VoyageQueries;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.ScreenText;
import com.velbevik.view.ServerStandIn;
import com.velbevik.view.fragment.journal.list.JournalListFragment;
import com.velbevik.view.fragment.journal.list.dialog.JournalSyncDialog;
import com.velbevik.view.fragment.picture.EditNoteFragment;
import com.velbevik.view.guide.GuideActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.net.URL;
import java.util.Scanner;


/** The journal syncs to the server stand-in on a pull to refresh, and comes back into an empty app at the next sign-in. */
@RunWith(RobolectricTestRunner.class)
public class JournalSyncTest {

    /**
     * The rule supplies the base URL that serverJournals reads from, and JUnit applies it around
     * each test.
     */
    @Rule
    public final ServerStandIn server = new ServerStandIn();

    /**
     * Signs in, then makes voyage 201 the main voyage in the database. The first test calls it
     * before building the activity and again after the phone is emptied.
     */
    private static void signInAndOpenVoyage(DatabaseHelper db, Context context) {
        VoyageHome.signIn();
        VoyageQueries.setMainVoyage(201, db);
    }

    @Test
    public void aNoteSyncsToTheServerAndBackIntoAnEmptyApp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        signInAndOpenVoyage(db, context);
        // The activity is built after the sign-in and voyage choice. The second test writes its
        // note before any sign-in instead.
        GuideActivity home = Robolectric.buildActivity(GuideActivity.class).setup().get();
        JournalListFragment list = JournalTest.openJournal(home);
        writeNote(list, "Paella at the market");
        syncOnline(list);
        // syncOnline has already waited until the server lists exactly one journal, so index 0 is
        // that journal. Its first entry must carry the note, and its user_id must be 501.
        JSONObject journal = serverJournals().getJSONObject(0);
        assertEquals("Paella at the market", journal.getJSONArray("journal_entries").getJSONObject(0).getString("text"));
        assertEquals(501, journal.getInt("user_id"));

        // a note written after the first sync: the pull starts the app's sync, which posts it
        writeNote(list, "Tapas on the Explanada");
        // Each getNextStartedService call removes one recorded start, so the empty loop drains
        // every service the save started. The peek after the pull then sees only a start the pull
        // caused.
        while (Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            // the save's own sync is left aside
        }
        pull(list);
        assertTrue(ScreenText.await(() -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null));
        Intent sync = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AppSyncIntentService.class.getName(), sync.getComponent().getClassName());
        // Robolectric records a started service without running it. The test therefore builds
        // AppSyncIntentService from the pulled intent and delivers one start command itself, and
        // only then can the second note reach the server.
        Robolectric.buildService(AppSyncIntentService.class, sync).create().startCommand(0, 1);
        assertTrue(ScreenText.await(() -> serverJournals().toString().contains("Tapas on the Explanada")));

        // an empty app: no journal on the phone, the account signs in again
        emptyThePhone(home, db, context);
        // After the wipe nothing local holds either note, so both rows can only come from the
        // account's journal on the server.
        signInAndOpenVoyage(db, context);
        GuideActivity again = Robolectric.buildActivity(GuideActivity.class).setup().get();
        JournalListFragment synced = JournalTest.openJournal(again);
        assertTrue(ScreenText.await(() -> JournalTest.texts(JournalTest.rows(synced)).contains("Paella at the market")
                && JournalTest.texts(JournalTest.rows(synced)).contains("Tapas on the Explanada")));
    }

    @Test
    public void aNoteWrittenBeforeSigningInIsPostedAfterItAndComesBackAtASignIn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        GuideActivity home = Robolectric.buildActivity(GuideActivity.class).setup().get();
        JournalListFragment list = JournalTest.openJournal(home);
        writeNote(list, "Churros before the flight");

        // the sign-in takes the journal along: it is posted as the account's
        VoyageHome.signIn();
        // Since syncOnline waits for exactly one journal, the note written while signed out must
        // arrive inside a single journal.
        syncOnline(list);
        assertEquals("Churros before the flight", serverJournals().getJSONObject(0).getJSONArray("journal_entries").getJSONObject(0).getString("text"));
        // The journal must carry the account's user id 501, although the note was written before
        // signing in.
        assertEquals(501, serverJournals().getJSONObject(0).getInt("user_id"));

        // an emptied phone: the sign-in alone, no voyage opened, lists the account's journal
        emptyThePhone(home, db, context);
        VoyageHome.signIn();
        // No voyage is chosen this time, so the list must be filled from the sign-in alone.
        JournalListFragment synced = JournalTest.openJournal(Robolectric.buildActivity(GuideActivity.class).setup().get());
        assertTrue(ScreenText.await(() -> JournalTest.texts(JournalTest.rows(synced)).contains("Churros before the flight")));
    }

    /**
     * Resets only the phone side. It finishes the activity, deletes every journal entry row and
     * then every journal row, and clears the stored user data. The server keeps its journals, so
     * the next sign-in has to fetch them from there.
     */
    private static void emptyThePhone(GuideActivity home, DatabaseHelper db, Context context) {
        home.finish();
        db.execSql("delete from ZJOURNALENTRY");
        db.execSql("delete from ZJOURNAL");
        AppPreferences.getInstance(context).clearUserData(context);
    }

    /**
     * Opens the add menu, picks "write a note", waits until the editor is added and has a view,
     * types the text and saves. It then waits until the list shows the text. Unlike
     * JournalTest.writeNote, it does not wait for the editor's date field.
     */
    private static void writeNote(JournalListFragment list, String text) {
        list.getView().findViewById(R.id.fabMainBtn).performClick();
        list.getView().findViewById(R.id.fabWriteNoteTitleTV).performClick();
        FragmentManager fm = list.getChildFragmentManager();
        assertTrue(ScreenText.await(() -> fm.findFragmentByTag(EditNoteFragment.class.toString()) != null
                && fm.findFragmentByTag(EditNoteFragment.class.toString()).getView() != null));
        EditNoteFragment editor = (EditNoteFragment) fm.findFragmentByTag(EditNoteFragment.class.toString());
        ((EditText) editor.getView().findViewById(R.id.noteET)).setText(text);
        editor.getView().findViewById(R.id.saveBtn).performClick();
        assertTrue(ScreenText.await(() -> JournalTest.texts(JournalTest.rows(list)).contains(text)));
    }

    /** Pull to refresh, then accept to keep the journal online: the server holds one journal. */
    private void syncOnline(JournalListFragment list) throws Exception {
        FragmentManager fm = list.getChildFragmentManager();
        pull(list);
        // The pull must show JournalSyncDialog on the list's child fragment manager, and its OK
        // button accepts keeping the journal online.
        assertTrue(ScreenText.await(() -> fm.findFragmentByTag(JournalSyncDialog.class.toString()) != null));
        JournalSyncDialog dialog = (JournalSyncDialog) fm.findFragmentByTag(JournalSyncDialog.class.toString());
        dialog.getView().findViewById(R.id.syncOkBtn).performClick();
        // Waiting for exactly one journal also fails if a pull posts a second journal instead of
        // adding to the first.
        assertTrue(ScreenText.await(() -> serverJournals().length() == 1));
    }

    /**
     * Fires the refresh as a finished swipe would, with no touch events: SwipeRefreshLayout's
     * private mListener field is read by reflection and its onRefresh called directly. If no
     * listener was set, the field is null and the call throws.
     */
    private static void pull(JournalListFragment list) throws Exception {
        SwipeRefreshLayout swipe = list.getView().findViewById(R.id.swiperefresh);
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /**
     * Reads the whole GET /journals response as one token, because the \A delimiter matches only
     * at the start of input, then returns its journals array. Any network or JSON failure becomes
     * an AssertionError, so the method can be called where no checked exception is declared.
     */
    private JSONArray serverJournals() {
        try (Scanner in = new Scanner(new URL(server.url + "/journals").openStream(), "UTF-8")) {
            return new JSONObject(in.useDelimiter("\\A").next()).getJSONArray("journals");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
