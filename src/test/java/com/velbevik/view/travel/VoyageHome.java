package com.velbevik.view.travel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.runawaytrips.guides.alicante.R;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.api.ServerApi;
import com.velbevik.view.fragment.travel.LoadTravelFragment;
import com.velbevik.view.ScreenText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

/** Test helper: a voyage opened as a user does (the voyage launcher, then its row), and what its home's rows show. */
public final class VoyageHome {

    private VoyageHome() {
    }

    /** Signs the stand-in data's traveller in (password login), as the login screen does. */
    public static void signIn() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(200, ServerApi.login("", "traveller@sunway-tours.example", "alicante2031", "", "", "", "", "", "email",
                null, null, "", -1, DatabaseHelper.getInstance(context), context));
    }

    /** The voyage start screen from its launcher entry; the named voyage's row opens its home. */
    public static Activity open(String name) throws Exception {
        Intent launch = launchIntent();
        Activity start = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        // a row's tap is ignored while the list's spinner shows
        assertTrue(ScreenText.await(() -> ScreenText.of(start).contains(name) && !((SwipeRefreshLayout) ScreenText.shown(
                start.getWindow().getDecorView(), SwipeRefreshLayout.class)).isRefreshing()));
        ScreenText.clickable(ScreenText.shown(start.getWindow().getDecorView(), name)).performClick();
        assertTrue(ScreenText.await(() -> Shadows.shadowOf(start).peekNextStartedActivity() != null));
        Intent home = Shadows.shadowOf(start).getNextStartedActivity();
        Activity voyage = Robolectric.buildActivity(Class.forName(home.getComponent().getClassName()).asSubclass(Activity.class), home)
                .setup().get();
        assertTrue(ScreenText.await(() -> ScreenText.of(voyage).contains(name)));
        return voyage;
    }

    /** The launcher's intent for the voyage start screen, as the manifest declares it. */
    public static Intent launchIntent() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = null;
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName()), 0)) {
            if (info.activityInfo.name.endsWith(".GuideLoadVoyageActivity")) {
                launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(context, info.activityInfo.name);
            }
        }
        return launch;
    }

    /** Taps the voyage home's menu item that shows the text, once the voyage's menu has it. */
    public static void menu(Activity voyage, String item) {
        assertTrue(item, ScreenText.await(() -> ScreenText.shown(voyage.findViewById(R.id.menuItemContainerLL), item) != null));
        ScreenText.shown(voyage.findViewById(R.id.menuItemContainerLL), item).performClick();
    }

    /** True once the voyage start screen's voyages have come from the server (its list's spinner is off). */
    public static boolean loaded(FragmentActivity start) {
        return !((LoadTravelFragment) start.getSupportFragmentManager().findFragmentById(R.id.guideLoadVoyageRoot)).shouldKeepRefreshing();
    }

    /** The texts of the voyage home's rows, scrolled through. */
    public static List<String> rows(Activity voyage) {
        RecyclerView rows = voyage.findViewById(R.id.voyageRV);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            rows.scrollToPosition(i);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            texts.addAll(ScreenText.of(voyage));
        }
        return texts;
    }
}
