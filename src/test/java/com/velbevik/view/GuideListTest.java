/*
 * Robolectric tests drive the guide list screen, GuideIAMtripActivity, through real taps and then
 * check the services, activities, fragments and preferences those taps produce. Every test builds
 * the screen and waits until the Mallorca row is laid out, because the list fills from background
 * work whose results are posted to the main looper. Views are found by the text they show, through
 * row() and ScreenText, and waits go through ScreenText.await or settle, which idle the main
 * looper while polling. A service the screen starts does not run by itself: the test takes the
 * recorded intent and runs DownloadService synchronously. The guide database language and the
 * saved locale persist between tests, so the @After method resets both to English.
 */
package com.velbevik.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.runawaytrips.guides.alicante.R;
import com.velbevik.dao.services.DownloadService;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.LanguageQueries;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.component.waiting.CircularDownloadProgressView;
import com.velbevik.view.fragment.setting.GeneralSettingsFragment;
import com.velbevik.view.fragment.setting.SettingsContainerFragment;
import com.velbevik.view.fragment.setting.SettingsMenuDialogFragment;
import com.velbevik.view.fragment.setting.UpdatesFragment;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.web.WebViewDialog;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/** The guide list's jobs: reload it, install and open a free guide (its progress on its row), keep a paid one locked, About and Settings. */
@RunWith(RobolectricTestRunner.class)
public class GuideListTest {

    /**
     * Builds the guide list through the full create, start and resume setup, then blocks until the
     * Mallorca title is visible, failing the test after about 30 s; callers can then look up rows
     * without racing the list's background load.
     */
    private static GuideIAMtripActivity start() {
        GuideIAMtripActivity activity = Robolectric.buildActivity(GuideIAMtripActivity.class).setup().get();
        assertTrue(ScreenText.await(() -> ScreenText.of(activity).contains("Mallorca")));
        return activity;
    }

    /** The list row whose title is the given text. */
    private static View row(Activity activity, String title) {
        // Searches the guide list's RecyclerView, matching titles held in each row's poiTitleTV
        // view.
        return row(activity.findViewById(R.id.recyclerViewList), R.id.poiTitleTV, title);
    }

    /**
     * Scans only the children the RecyclerView has currently laid out, so a row scrolled out of
     * view is not found; the match is exact, because contentEquals compares the whole text without
     * trimming. The settings menu reuses this with its own list and title id.
     */
    private static View row(RecyclerView list, int titleId, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView titleView = list.getChildAt(i).findViewById(titleId);
            // A child without the title view is skipped instead of causing a NullPointerException.
            if (titleView != null && title.contentEquals(titleView.getText())) {
                return list.getChildAt(i);
            }
        }
        // Fails here instead of returning null, so a missing row shows up as its title in the
        // failure message rather than as a later NullPointerException.
        throw new AssertionError("no row " + title);
    }

    /**
     * The first tap on a guide that is not installed starts DownloadService, the test runs that
     * install itself, and a second tap on the same row opens the guide's home.
     */
    @Test
    public void aTapOnAFreeGuideInstallsItThenOpensItsHome() {
        // a phone with room for the guide's data
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The same block counts are registered for internal and external storage, so whichever
        // place the app checks for free space reports the same room.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        GuideIAMtripActivity activity = start();
        Application app = activity.getApplication();
        row(activity, "Alicante").performClick();
        // The tap only records the service start in the shadow application; await idles the looper
        // until that record appears.
        assertTrue(ScreenText.await(() -> Shadows.shadowOf(app).peekNextStartedService() != null));
        // getNextStartedService consumes the record that peekNextStartedService only looked at.
        Intent install = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), install.getComponent().getClassName());
        List<Intent> progress = new ArrayList<>();
        // The receiver is registered before the service runs, so it captures every broadcast the
        // install sends on that action; intents whose fbMode extra is not 124 are ignored.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getIntExtra("fbMode", -1) == 124) {
                    progress.add(intent);
                }
            }
        }, new IntentFilter("ba1.com.example.guides.alicante"));
        // create() followed by handleIntent() runs the service's work on the test thread with the
        // recorded intent, so the install and its preference write have finished when the next
        // line runs.
        Robolectric.buildIntentService(DownloadService.class, install).create().handleIntent();
        // The downloaded flag is read under the guide key alicante_baleares, which differs from
        // the row's title.
        assertTrue(AppPreferences.isDownloaded("alicante_baleares", app));

        // the service's progress reaches the guide's row (the list keeps only the newest of a burst)
        ScreenText.settle();
        // At least one progress broadcast must have been captured before one can be replayed.
        assertFalse(progress.isEmpty());
        // Replays the first captured progress intent to the list, which hears it through the same
        // LocalBroadcastManager.
        LocalBroadcastManager.getInstance(app).sendBroadcast(progress.get(0));
        CircularDownloadProgressView bar = row(activity, "Alicante").findViewById(R.id.circularDownloadProgressview);
        // Right after the send the bar must still be indeterminate, which shows the list applies
        // progress on a later looper turn; await then idles the looper until the bar turns
        // determinate.
        assertFalse(bar.determinate);
        assertTrue(ScreenText.await(() -> bar.determinate));

        // row() is called again because the list may have rebound its row views since the first
        // lookup; now that the guide is downloaded, the tap must open it.
        row(activity, "Alicante").performClick();
        assertTrue(ScreenText.await(() -> Shadows.shadowOf(activity).peekNextStartedActivity() != null));
        Intent opened = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), opened.getComponent().getClassName());
        // Robolectric only records the start, so the guide's home is built by hand from that
        // intent; the assertion's message lists the home's texts if Sights never appears.
        GuideActivity home = Robolectric.buildActivity(GuideActivity.class, opened).setup().get();
        assertTrue(ScreenText.of(home).toString(), ScreenText.await(() -> ScreenText.of(home).contains("Sights")));
    }

    /**
     * The refresh is fired by calling the pull layout's listener directly, read by reflection,
     * instead of simulating a drag gesture.
     */
    @Test
    public void pullingTheListDownReloadsIt() {
        GuideIAMtripActivity activity = start();
        RecyclerView list = activity.findViewById(R.id.recyclerViewList);
        // The current adapter is kept, so a reload can be recognised by the list receiving a
        // different adapter instance.
        RecyclerView.Adapter<?> shown = list.getAdapter();
        // what the pull layout calls once the user has pulled far enough
        SwipeRefreshLayout pull = activity.findViewById(R.id.swiperefresh);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pull, "mListener")).onRefresh();
        // Both conditions are needed: a new adapter that is not null, meaning the reload has
        // finished and set its result.
        assertTrue(ScreenText.await(() -> list.getAdapter() != shown && list.getAdapter() != null));
        // The refresh spinner must be off again once the reload is done.
        assertFalse(pull.isRefreshing());
        assertTrue(ScreenText.of(activity).contains("Mallorca"));
    }

    @Test
    public void aPaidGuideStaysLocked() {
        GuideIAMtripActivity activity = start();
        Application app = activity.getApplication();
        View mallorca = row(activity, "Mallorca");
        // Both the progress circle and the row itself are tapped, so neither target may start an
        // install or open the guide.
        mallorca.findViewById(R.id.circularDownloadProgressview).performClick();
        mallorca.performClick();
        // settle lets any posted work run before the checks, so a late start would still be
        // recorded.
        ScreenText.settle();
        assertFalse(AppPreferences.isPurchased("mallorca", app));
        // A peek returns null only when nothing was recorded, so no service may have started and
        // no activity opened.
        assertNull(Shadows.shadowOf(app).peekNextStartedService());
        assertNull(Shadows.shadowOf(activity).peekNextStartedActivity());
    }

    /** Taps the row of the guide list's settings that shows the text. */
    private static void tapSetting(GuideIAMtripActivity activity, String text) {
        // Opens the settings dialog from the header; the dialog is shown asynchronously, hence the
        // settle before it is looked up.
        activity.findViewById(R.id.settingTv).performClick();
        ScreenText.settle();
        // The dialog is tagged with SettingsMenuDialogFragment.class.toString(), which has the
        // form "class com.velbevik.view.fragment.setting.SettingsMenuDialogFragment", so every
        // lookup here must use toString() and not getName().
        View settings = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(SettingsMenuDialogFragment.class.toString()))
                .getDialog().getWindow().getDecorView();
        // Waits until the text exists in the dialog's view tree, then taps its nearest ancestor
        // with a click listener, since the text view itself may have none.
        assertTrue(ScreenText.await(() -> ScreenText.shown(settings, text) != null));
        ScreenText.clickable(ScreenText.shown(settings, text)).performClick();
        ScreenText.settle();
    }

    /**
     * With an empty session key the updates screen starts DownloadService; once that service has
     * run, the updates fragment must disappear from the settings dialog.
     */
    @Test
    @Config(qualifiers = "h1600dp")
    public void updatesOnAFirstLaunchFindNothingToInstallAndTheWaitEnds() {
        // no guide opened yet (the settings outlive an earlier test of this class)
        AppSession.setSessionKey("", RuntimeEnvironment.getApplication());
        GuideIAMtripActivity activity = start();
        tapSetting(activity, "Updates");
        Fragment settings = activity.getSupportFragmentManager().findFragmentByTag(SettingsMenuDialogFragment.class.toString());
        assertNotNull(settings.getChildFragmentManager().findFragmentByTag(UpdatesFragment.class.toString()));
        // The service the updates screen started is taken from the recorded starts and run
        // synchronously, as above.
        Intent started = Shadows.shadowOf(activity.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(DownloadService.class, started).create().handleIntent();
        // The wait ends when the updates fragment is no longer among the settings dialog's child
        // fragments.
        assertTrue(ScreenText.await(() -> settings.getChildFragmentManager().findFragmentByTag(UpdatesFragment.class.toString()) == null));
    }

    @Test
    @Config(qualifiers = "h1600dp")
    public void restoringPurchasedGuidesFindsNoneAndSaysSo() {
        GuideIAMtripActivity activity = start();
        tapSetting(activity, "Restore purchased guides");
        // The error is shown in a new dialog, so the latest dialog is polled until its window
        // holds the message text.
        assertTrue(ScreenText.await(() -> ShadowDialog.getLatestDialog() != null && ScreenText.shown(
                ShadowDialog.getLatestDialog().getWindow().getDecorView(), "An error has occured please try later") != null));
        // After the failed restore, mallorca must still not count as purchased.
        assertFalse(AppPreferences.isPurchased("mallorca", activity));
    }

    @Test
    public void aboutAndSettingsOpenFromTheHeader() {
        FragmentActivity activity = start();
        activity.findViewById(R.id.aboutBtn).performClick();
        // About opens a WebViewDialog tagged by its class's toString(); the commit is
        // asynchronous, so the lookup waits.
        assertTrue(ScreenText.await(() -> activity.getSupportFragmentManager().findFragmentByTag(WebViewDialog.class.toString()) != null));
        activity.findViewById(R.id.settingTv).performClick();
        ScreenText.settle();
        // The settings dialog is then found under the same toString() tag form.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(SettingsMenuDialogFragment.class.toString()));
    }

    /** The settings screen's general part, under the settings dialog that the header opened. */
    private static View generalSettings(FragmentActivity activity) {
        // Walks three fragment levels, each found by its class's toString() tag in the parent's
        // child manager; if any level is missing, the chain throws a NullPointerException, so the
        // settings screen must already be open.
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag(SettingsMenuDialogFragment.class.toString());
        Fragment container = dialog.getChildFragmentManager().findFragmentByTag(SettingsContainerFragment.class.toString());
        return container.getChildFragmentManager().findFragmentByTag(GeneralSettingsFragment.class.toString()).getView();
    }

    /**
     * JUnit runs this after every test, including a failing one, so a language change cannot carry
     * over into the next test.
     */
    @After
    public void backToEnglish() {
        // the guide database and the settings outlive a test: leave their language as the next test expects
        LanguageQueries.setUserLanguage("en", DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()));
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).setLocale("en");
    }

    @Test
    public void aChangedSettingIsSavedAndTheListReloads() {
        // The controller is kept because a language change rebuilds the activity: controller.get()
        // then returns the new instance, while activity still refers to the old one.
        ActivityController<GuideIAMtripActivity> controller = Robolectric.buildActivity(GuideIAMtripActivity.class).setup();
        GuideIAMtripActivity activity = controller.get();
        assertTrue(ScreenText.await(() -> ScreenText.of(activity).contains("Mallorca")));
        AppPreferences settings = AppPreferences.getInstance(activity);
        activity.findViewById(R.id.settingTv).performClick();
        ScreenText.settle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(SettingsMenuDialogFragment.class.toString());
        // The settings dialog's menu is also a RecyclerView, with titles in itemTitleTV, so row()
        // is reused with that list and id.
        row(dialog.getView().findViewById(R.id.recyclerViewList), R.id.itemTitleTV, "Settings").performClick();
        ScreenText.settle();
        View general = generalSettings(activity);
        TextView language = general.findViewById(R.id.languageTV);
        // The language label fills in after the settings load, hence the wait for English.
        assertTrue(ScreenText.await(() -> "English".contentEquals(language.getText())));
        // tracking is off: its rows hide with their block
        assertFalse(general.findViewById(R.id.enableLocTrackBtn).isShown());

        // a new language is saved, and the screen is built again in it, list and settings
        general.findViewById(R.id.nextLanguageBtn).performClick();
        // The wait succeeds only when a new activity instance has replaced the old one and its
        // list shows Mallorca again.
        assertTrue(ScreenText.await(() -> controller.get() != activity && ScreenText.of(controller.get()).contains("Mallorca")));
        // The choice is stored in two places: under langKey as es, and as the app's locale.
        assertEquals("es", settings.getString("langKey", null));
        assertEquals("es", AppPreferences.getLocale(activity).getLanguage());
        ScreenText.settle();
        // The settings are looked up again on the new activity, because the old views belong to
        // the replaced screen.
        general = generalSettings(controller.get());
        assertEquals("Spanish", ((TextView) general.findViewById(R.id.languageTV)).getText().toString());

        // The current unit decides which toggle is tapped, so the unit flips whatever the starting
        // state: metric taps secondTB, otherwise firstTB.
        boolean metric = AppPreferences.isDistanceUnitMetric(activity);
        // the settings scroll: Miles, below the languages and currencies, has its height
        assertTrue(general.findViewById(R.id.secondTB).getHeight() > 0);
        // The toggle receives a dispatched ACTION_UP at its own coordinates 0,0, with the same
        // uptime as down time and event time, instead of performClick.
        long now = SystemClock.uptimeMillis();
        general.findViewById(metric ? R.id.secondTB : R.id.firstTB)
                .dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(!metric, AppPreferences.isDistanceUnitMetric(activity));

        String currency = settings.getString("currencyKey", null);
        // At an end of the currency list one arrow is disabled, so whichever arrow is enabled gets
        // tapped and the value still changes.
        View next = general.findViewById(R.id.nextHomeCurrencyBtn);
        (next.isEnabled() ? next : general.findViewById(R.id.previousHomeCurrencyBtn)).performClick();
        assertNotNull(settings.getString("currencyKey", null));
        // The saved key must differ from the earlier value; that earlier value may be null,
        // because equals is called on the new key, which was checked above to be non-null.
        assertFalse(settings.getString("currencyKey", null).equals(currency));
    }
}
