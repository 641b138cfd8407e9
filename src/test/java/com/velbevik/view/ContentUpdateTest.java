/*
 * Installs the free Alicante guide by tapping it in the guide list and running the DownloadService
 * the tap starts. It then starts "Update Content. Sync" either from the list's settings dialog or
 * from the More panel's sync dialog, and runs the download work that follows. Both tests then open
 * Sights and the castle, and expect the description served after the update. The More-panel test
 * also expects today's date in the panel. Afterwards the castle's text and the guide's update
 * times are restored in the shared database, so the next test starts from the shipped guide.
 */
package com.velbevik.view;

import static com.velbevik.view.ScreenText.dialogShows;
import static com.velbevik.view.ScreenText.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import androidx.fragment.app.Fragment;


import com.runawaytrips.guides.alicante.R;
import com.velbevik.dao.services.DownloadService;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.view.browse.GuideBrowserListActivity;
import com.velbevik.view.fragment.setting.SettingsMenuDialogFragment;
import com.velbevik.view.fragment.sync.SyncDialogFragment;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.more.MorePanelListActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.text.DateFormat;
import java.util.Date;

/** "Update Content. Sync", from the guide list's settings or from the guide's More panel, brings a place changed on the server into its page. */
@RunWith(RobolectricTestRunner.class)
public class ContentUpdateTest {

    @Rule
    public final ServerStandIn server = new ServerStandIn();

    @After
    public void leaveTheGuideAsShipped() {
        // the database helper (a static) outlives the test: the place and the guide's update times
        // (the user's and the content's, which the update set to now) are left as shipped
        DatabaseHelper db = DatabaseHelper.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
        db.execSql("UPDATE ZDESCRIPTION SET ZTEXTHTML = ? WHERE ZIDMTRIP = 5001",
                new String[]{"<p>A medieval fortress on Mount Benacantil, above the old town and the harbour.</p>"});
        // Clears the user's update time and restores the shipped content timestamp.
        db.execSql("UPDATE ZGUIDE SET ZUSERUPDATE = NULL, ZUPDATETIMESTAMP = ? WHERE ZSKU = ?",
                new String[]{"1765000000", "alicante_baleares"});
    }

    /** The first view that takes taps at or above the one showing the text. */
    private static View tappable(View root, String text) {
        // Starts at the view showing the text and walks up through the parents. The result is null
        // if the text is not shown or no ancestor has a click listener.
        View view = shown(root, text);
        while (view != null && !view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static void runService(Application app) {
        Intent started = Shadows.shadowOf(app).getNextStartedService();
        // The next started service must be a DownloadService. create() runs its onCreate before
        // handleIntent.
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(DownloadService.class, started).create().handleIntent();
    }

    /** The guide list, once a tap on the free guide has installed it. */
    private static GuideIAMtripActivity installTheGuide() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers 100000 total, free and available blocks on internal and external storage, so
        // the install finds room on both.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        GuideIAMtripActivity guides = Robolectric.buildActivity(GuideIAMtripActivity.class).setup().get();
        // The list fills asynchronously, so the test waits for the guide's name.
        assertTrue(ScreenText.await(() -> ScreenText.of(guides).contains("Alicante")));
        Application app = guides.getApplication();
        tappable(guides.findViewById(R.id.recyclerViewList), "Alicante").performClick();
        // The tap starts the download service asynchronously.
        assertTrue(ScreenText.await(() -> Shadows.shadowOf(app).peekNextStartedService() != null));
        runService(app);
        // a guide installed by an earlier test (the database helper outlives it) also opened on the tap
        Shadows.shadowOf(app).clearNextStartedActivities();
        return guides;
    }

    @Test
    public void anUpdateFromTheSettingsShowsThePlaceChangedOnTheServer() {
        GuideIAMtripActivity guides = installTheGuide();
        Application app = guides.getApplication();

        guides.findViewById(R.id.settingTv).performClick();
        ScreenText.settle();
        // The settings dialog is tagged with its class's toString value.
        SettingsMenuDialogFragment settings = (SettingsMenuDialogFragment) guides.getSupportFragmentManager()
                .findFragmentByTag(SettingsMenuDialogFragment.class.toString());
        View root = settings.getDialog().getWindow().getDecorView();
        assertTrue(ScreenText.await(() -> shown(root, "Update Content. Sync") != null));
        tappable(root, "Update Content. Sync").performClick();
        assertTrue(ScreenText.await(() -> Shadows.shadowOf(app).peekNextStartedService() != null));
        // Runs the single service the sync tap started.
        runService(app);

        // A freshly built guide screen reads the updated data.
        assertThePlacePageShowsTheChange(Robolectric.buildActivity(GuideActivity.class).setup().get());
    }

    private static void assertThePlacePageShowsTheChange(GuideActivity home) {
        assertTrue(ScreenText.await(() -> ScreenText.of(home).contains("Sights")));
        ((View) shown(home.getWindow().getDecorView(), "Sights").getParent()).performClick();
        GuideBrowserListActivity list = ScreenText.opened(home, GuideBrowserListActivity.class);
        assertTrue(ScreenText.await(() -> ScreenText.of(list).contains("Santa Barbara Castle")));
        tappable(list.getWindow().getDecorView(), "Santa Barbara Castle").performClick();
        assertTrue(ScreenText.await(() -> dialogShows(list.getSupportFragmentManager().getFragments(),
                "A medieval fortress on Mount Benacantil, open again after the restoration of its keep.")));
    }

    @Test
    @Config(qualifiers = "h1600dp")
    public void anUpdateFromTheMorePanelShowsThePlaceChangedOnTheServerAndItsDate() {
        GuideIAMtripActivity guides = installTheGuide();
        // The guide is installed now, so the same tap opens the guide's home screen.
        tappable(guides.findViewById(R.id.recyclerViewList), "Alicante").performClick();
        GuideActivity home = ScreenText.opened(guides, GuideActivity.class);
        assertTrue(ScreenText.await(() -> ScreenText.of(home).contains("Sights")));
        home.findViewById(R.id.moreBtn).performClick();
        MorePanelListActivity more = ScreenText.opened(home, MorePanelListActivity.class);
        assertTrue(ScreenText.await(() -> shown(more.getWindow().getDecorView(), "Update Content. Sync") != null));
        tappable(more.getWindow().getDecorView(), "Update Content. Sync").performClick();
        ScreenText.settle();
        Fragment panel = more.getSupportFragmentManager().getFragments().get(0);
        // The sync dialog belongs to the panel fragment's child manager and is tagged with its
        // class's toString value.
        SyncDialogFragment sync = (SyncDialogFragment) panel.getChildFragmentManager()
                .findFragmentByTag(SyncDialogFragment.class.toString());
        sync.getDialog().findViewById(R.id.syncOkBtn).performClick();
        Application app = more.getApplication();
        Intent started;
        // Confirming may start several services, so the queue is drained, running each as a
        // DownloadService.
        while ((started = Shadows.shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildIntentService(DownloadService.class, started).create().handleIntent();
        }

        // the panel shown again gives the update's date
        MorePanelListActivity again = Robolectric.buildActivity(MorePanelListActivity.class).setup().get();
        String today = DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date());
        // Today's date in the default medium format must begin one of the panel's texts. On
        // failure the message lists every text shown.
        assertTrue(ScreenText.of(again).toString(), ScreenText.await(() -> ScreenText.of(again).stream().anyMatch(t -> t.startsWith(today))));
        // Reuses the home screen opened before the update.
        assertThePlacePageShowsTheChange(home);
    }
}
