/*
 * Each internal link is resolved through the package manager like a browsable VIEW intent from
 * outside the app. The matched activity is built with that intent, and the test checks what it
 * opens: a fragment found by tag, or the next activity it starts. The link that adds voyage items
 * is tried without and then with a main voyage row in ZVOYAGE. The chat test signs in, sets voyage
 * 201 as main, sends a message, and checks it after reopening the room. It also checks that a
 * message added to the voyage's Firestore thread is appended. The last two tests check the SSO
 * page's URL and the web pages a loaded voyage opens.
 */
package com.velbevik.view.deeplink;

import com.velbevik.view.travel.VoyageHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.firestore.FirebaseFirestore;

import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.VoyageQueries;
import com.velbevik.offline.VoyageSync;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.ScreenText;
import com.velbevik.view.ServerStandIn;
import com.velbevik.view.account.LoginActivity;
import com.velbevik.view.fragment.article.TreeArticleDialog;
import com.velbevik.view.fragment.expense.ExpenseListFragment;
import com.velbevik.view.fragment.guide.documents.DocumentListFragment;
import com.velbevik.view.fragment.journal.JournalDialogLauncher;
import com.velbevik.view.fragment.messaging.chat.room.ChatRoomFragment;
import com.velbevik.view.fragment.vcc.VccListFragment;
import com.velbevik.view.map.MapViewActivity;
import com.velbevik.view.travel.GuideYourAgencyActivity;
import com.velbevik.view.fragment.travel.edit.additem.TravelItemEditDialog;
import com.velbevik.view.web.HeaderWebFragment;
import com.velbevik.view.web.WebDialogOpener;
import com.velbevik.view.web.WebPageOpener;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** Internal links, given from outside the app, open their screens; the chat link signs in to the chat and opens its room, an SSO link its page on this machine's server. */
@RunWith(RobolectricTestRunner.class)
public class InternalLinkTest {

    @Rule
    public final ServerStandIn server = new ServerStandIn();

    /** The screen that the manifest gives a link from outside, started with it. */
    private static FragmentActivity open(String link) throws Exception {
        // The BROWSABLE category restricts resolution to activities whose intent filters accept
        // links coming from outside the app.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        // resolveActivity gives null when no filter matches the link; the link itself is the
        // failure message.
        assertNotNull(link, info);
        // Setting the resolved component makes the intent explicit for the class the manifest
        // chose, the same class built below.
        intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        // asSubclass throws ClassCastException if the resolved screen is not a FragmentActivity.
        Class<? extends FragmentActivity> screen = Class.forName(info.activityInfo.name).asSubclass(FragmentActivity.class);
        FragmentActivity activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Settling runs the work queued while the activity started, so the fragments and started
        // activities it produces can be checked at once.
        ScreenText.settle();
        return activity;
    }

    private static void assertShows(String link, Class<? extends Fragment> dialog) throws Exception {
        FragmentActivity activity = open(link);
        // The fragment may be tagged by Class.toString() ("class " plus the name) or by getName(),
        // so either tag counts.
        assertTrue(link, ScreenText.await(() -> activity.getSupportFragmentManager().findFragmentByTag(dialog.toString()) != null
                || activity.getSupportFragmentManager().findFragmentByTag(dialog.getName()) != null));
    }

    private static void assertStarts(String link, Class<?> screen) throws Exception {
        FragmentActivity activity = open(link);
        // getNextStartedActivity takes the next intent the opened activity started; null means it
        // started nothing, and the link is the failure message.
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertNotNull(link, started);
        assertEquals(link, screen.getName(), started.getComponent().getClassName());
    }

    @Test
    public void eachLinkOpensItsScreen() throws Exception {
        assertShows("mtrip://vcc", VccListFragment.class);
        assertShows("mtrip://expense", ExpenseListFragment.class);
        assertShows("mtrip://guide_documents", DocumentListFragment.class);
        assertShows("mtrip://journal", JournalDialogLauncher.class);
        assertShows("mtrip://article?id=1&title=Climate", TreeArticleDialog.class);
        // A link whose url parameter holds an encoded inner link must open the same fragment as
        // the inner link opened directly two lines above.
        assertShows("mtrip://deeplink?url=mtrip%3A%2F%2Fvcc", VccListFragment.class);
        assertStarts("mtrip://message_agency", GuideYourAgencyActivity.class);
        assertStarts("mtrip://import_trip", LoginActivity.class);
        assertStarts("mtrip://explore_map", MapViewActivity.class);
        // The share link must start a chooser intent, not a named screen.
        assertEquals(Intent.ACTION_CHOOSER, Shadows.shadowOf(open("mtrip://share_no_social_network")).getNextStartedActivity().getAction());
        assertShows("mtrip://book_new_trip", WebPageOpener.class);
        assertShows("mtrip://contact", WebDialogOpener.class);
        // items are added to the main voyage: without one nothing opens, with one the form
        assertEquals(null, open("mtrip://add_voyage_items").getSupportFragmentManager().findFragmentByTag(TravelItemEditDialog.class.toString()));
        // INSERT OR REPLACE keeps a leftover row with the same Z_PK from failing the insert;
        // ZISMAIN is 1 for this row.
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).execSql(
                "INSERT OR REPLACE INTO ZVOYAGE (Z_PK, ZIDMTRIP, ZISMAIN, ZNAME) VALUES (7, 7, 1, 'Costa Blanca')");
        assertShows("mtrip://add_voyage_items", TravelItemEditDialog.class);
        // The row is removed so it does not outlast this test.
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).execSql("DELETE FROM ZVOYAGE WHERE Z_PK = 7");
    }

    /** The chat room that the chat link opens, once its view is there. */
    private static ChatRoomFragment openChatRoom() throws Exception {
        FragmentActivity voyage = open("mtrip://chatsdk");
        // Both the fragment and its view are awaited, because the caller reads the view's children
        // right away.
        assertTrue(ScreenText.await(() -> voyage.getSupportFragmentManager().findFragmentByTag(ChatRoomFragment.class.toString()) != null
                && voyage.getSupportFragmentManager().findFragmentByTag(ChatRoomFragment.class.toString()).getView() != null));
        ScreenText.settle();
        return (ChatRoomFragment) voyage.getSupportFragmentManager().findFragmentByTag(ChatRoomFragment.class.toString());
    }

    @Test
    public void theChatRoomShowsASentMessage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        VoyageHome.signIn();
        VoyageQueries.setMainVoyage(201, db);
        ChatRoomFragment chat = openChatRoom();
        ViewGroup room = (ViewGroup) chat.getView();
        // In the room's view the first child is the message list and the second the input row. In
        // that row the first child is the text field and the second the send button.
        ListView messages = (ListView) room.getChildAt(0);
        ViewGroup input = (ViewGroup) room.getChildAt(1);
        ((EditText) input.getChildAt(0)).setText("We meet at the castle gate at ten");
        input.getChildAt(1).performClick();
        assertTrue(ScreenText.await(() -> messages.getCount() == 1));
        assertEquals("We meet at the castle gate at ten", messages.getItemAtPosition(0));
        // closed and opened anew, the room lists the voyage's thread, and a message another traveller adds comes below
        chat.getDialog().onBackPressed();
        ListView thread = (ListView) ((ViewGroup) openChatRoom().getView()).getChildAt(0);
        assertEquals(1, thread.getCount());
        assertEquals("We meet at the castle gate at ten", thread.getItemAtPosition(0));
        Map<String, Object> reply = new HashMap<>();
        reply.put("text", "See you there");
        // createdAt is one second after now, so the reply sorts after the message already sent and
        // is expected at index 1.
        reply.put("createdAt", new Date(System.currentTimeMillis() + 1000));
        // The collection path contains the voyage id 201; a document added there must reach the
        // open room and raise its count to 2.
        FirebaseFirestore.getInstance().collection("apps/alicante_baleares/threads/201/messages").add(reply);
        assertTrue(ScreenText.await(() -> thread.getCount() == 2));
        assertEquals("See you there", thread.getItemAtPosition(1));
    }

    @Test
    public void anSsoPageOpensOnTheServerTheSettingNames() throws Exception {
        FragmentActivity voyage = open("mtrip://umbrella_sso");
        assertTrue(ScreenText.await(() -> voyage.getSupportFragmentManager().findFragmentByTag(HeaderWebFragment.class.toString()) != null));
        // The expected URL is built from the rule's server.url plus the SSO path, so the page must
        // point at that server.
        assertEquals(server.url + "/v1/travelers/umbrella_sso_auth",
                voyage.getSupportFragmentManager().findFragmentByTag(HeaderWebFragment.class.toString()).getArguments().getString("url"));
    }

    @Test
    public void theGroupsPagesOpenFromALoadedVoyage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        VoyageHome.signIn();
        VoyageQueries.setMainVoyage(201, db);
        // loadVoyage needs a BaseMtripActivity, so one is opened through a link; its result must
        // be -10 before the pages are tried.
        assertEquals(-10, VoyageSync.loadVoyage(201, false, (BaseMtripActivity) open("mtrip://vcc")));
        // Each pair holds a link and the prefix its page's url must start with; startsWith lets
        // the page add a query after the prefix.
        String[][] pages = {{"mtrip://share_voyage", "https://sunway-tours.example/share"}, {"mtrip://zendesk_chat", "https://sunway-tours.example/chat"}};
        for (String[] page : pages) {
            FragmentActivity voyage = open(page[0]);
            assertTrue(page[0], ScreenText.await(() -> voyage.getSupportFragmentManager().findFragmentByTag(WebPageOpener.class.toString()) != null));
            assertTrue(page[0], voyage.getSupportFragmentManager().findFragmentByTag(WebPageOpener.class.toString()).getArguments()
                    .getString("url").startsWith(page[1]));
        }
    }
}
