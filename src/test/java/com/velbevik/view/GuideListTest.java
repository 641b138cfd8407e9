package com.velbevik.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.runawaytrips.guides.alicante.R;
import com.velbevik.dao.services.DownloadService;
import com.velbevik.tools.AppSettings2;
import com.velbevik.view.fragment.setting.SettingsDialogFragment2;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.web.WebViewDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The guide list's jobs: open a free guide, keep a paid one locked, About and Settings. */
@RunWith(RobolectricTestRunner.class)
public class GuideListTest {

    private static GuideIAMtripActivity start() {
        GuideIAMtripActivity activity = Robolectric.buildActivity(GuideIAMtripActivity.class).setup().get();
        assertTrue(ScreenText.await(() -> ScreenText.of(activity).contains("Mallorca")));
        return activity;
    }

    /** The list row whose title is the given text. */
    private static View row(Activity activity, String title) {
        RecyclerView list = activity.findViewById(R.id.recyclerViewList);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView titleView = list.getChildAt(i).findViewById(R.id.poiTitleTV);
            if (titleView != null && title.contentEquals(titleView.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title + " in " + ScreenText.of(activity));
    }

    @Test
    public void aTapOnAFreeGuideInstallsItThenOpensItsHome() {
        // a phone with room for the guide's data
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        GuideIAMtripActivity activity = start();
        Application app = activity.getApplication();
        row(activity, "Alicante").performClick();
        assertTrue(ScreenText.await(() -> Shadows.shadowOf(app).peekNextStartedService() != null));
        Intent install = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), install.getComponent().getClassName());
        Robolectric.buildIntentService(DownloadService.class, install).create().handleIntent();
        assertTrue(AppSettings2.isDownloaded("alicante_baleares", app));

        row(activity, "Alicante").performClick();
        assertTrue(ScreenText.await(() -> Shadows.shadowOf(activity).peekNextStartedActivity() != null));
        Intent opened = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), opened.getComponent().getClassName());
        GuideActivity home = Robolectric.buildActivity(GuideActivity.class, opened).setup().get();
        assertTrue(ScreenText.of(home).toString(), ScreenText.await(() -> ScreenText.of(home).contains("Sights")));
    }

    @Test
    public void aPaidGuideStaysLocked() {
        GuideIAMtripActivity activity = start();
        Application app = activity.getApplication();
        View mallorca = row(activity, "Mallorca");
        mallorca.findViewById(R.id.circularDownloadProgressview).performClick();
        mallorca.performClick();
        ScreenText.settle();
        assertFalse(AppSettings2.isPurchased("mallorca", app));
        assertNull(Shadows.shadowOf(app).peekNextStartedService());
        assertNull(Shadows.shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void aboutAndSettingsOpenFromTheHeader() {
        FragmentActivity activity = start();
        activity.findViewById(R.id.aboutBtn).performClick();
        assertTrue(ScreenText.await(() -> activity.getSupportFragmentManager().findFragmentByTag(WebViewDialog.class.toString()) != null));
        activity.findViewById(R.id.settingTv).performClick();
        ScreenText.settle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(SettingsDialogFragment2.class.toString()));
    }
}
