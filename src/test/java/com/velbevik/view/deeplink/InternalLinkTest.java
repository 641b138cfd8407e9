package com.velbevik.view.deeplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.velbevik.view.ScreenText;
import com.velbevik.view.account.LoginActivity;
import com.velbevik.view.fragment.article.TreeArticleDialog;
import com.velbevik.view.fragment.expense.ExpenseListFragment;
import com.velbevik.view.fragment.guide.documents.DocumentListFragment;
import com.velbevik.view.fragment.journal.JournalDialogLauncher;
import com.velbevik.view.fragment.vcc.VccListFragment;
import com.velbevik.view.map.MapViewActivity;
import com.velbevik.view.travel.GuideYourAgencyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Internal links, given from outside the app, open their screens. */
@RunWith(RobolectricTestRunner.class)
public class InternalLinkTest {

    /** The screen that the manifest gives a link from outside, started with it. */
    private static FragmentActivity open(String link) throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertNotNull(link, info);
        intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        Class<? extends FragmentActivity> screen = Class.forName(info.activityInfo.name).asSubclass(FragmentActivity.class);
        FragmentActivity activity = Robolectric.buildActivity(screen, intent).setup().get();
        ScreenText.settle();
        return activity;
    }

    private static void assertShows(String link, Class<? extends Fragment> dialog) throws Exception {
        FragmentActivity activity = open(link);
        assertTrue(link, ScreenText.await(() -> activity.getSupportFragmentManager().findFragmentByTag(dialog.toString()) != null
                || activity.getSupportFragmentManager().findFragmentByTag(dialog.getName()) != null));
    }

    private static void assertStarts(String link, Class<?> screen) throws Exception {
        FragmentActivity activity = open(link);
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
        assertShows("mtrip://deeplink?url=mtrip%3A%2F%2Fvcc", VccListFragment.class);
        assertStarts("mtrip://message_agency", GuideYourAgencyActivity.class);
        assertStarts("mtrip://import_trip", LoginActivity.class);
        assertStarts("mtrip://explore_map", MapViewActivity.class);
        assertEquals(Intent.ACTION_CHOOSER, Shadows.shadowOf(open("mtrip://share_no_social_network")).getNextStartedActivity().getAction());
    }
}
