package com.velbevik.view.travel;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.config.ApiEndpoints;
import com.velbevik.view.ScreenText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.AppServer;

/**
 * The voyage part's start, as a phone's launcher opens it (the manifest's second MAIN/LAUNCHER
 * activity), pointed at the server stand-in; the README's second start command runs this class and
 * it prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class VoyageStartTest {

    private AppServer server;
    private String appServer;

    @Before
    public void startServer() throws Exception {
        server = AppServer.start(0, new File("stubs/server/data.json"));
        appServer = ApiEndpoints.baseUrl;
        ApiEndpoints.baseUrl = server.url;
    }

    @After
    public void stopServer() {
        ApiEndpoints.baseUrl = appServer;
        server.stop();
    }

    @Test
    public void theStartScreenListsTheServersVoyages() throws Exception {
        Activity start = launch();
        assertTrue(ScreenText.of(start).toString(), ScreenText.await(() -> ScreenText.of(start).contains("Costa Blanca Spring Week")));
        System.out.println("Started " + start.getClass().getSimpleName() + " against the server stand-in; the screen shows:");
        for (String text : ScreenText.of(start)) {
            System.out.println("  " + text);
        }
        start.findViewById(com.runawaytrips.guides.alicante.R.id.pastTripsTV).performClick();
        assertTrue(ScreenText.of(start).toString(), ScreenText.await(() -> ScreenText.of(start).contains("Mallorca Autumn Break")));
    }

    @Test
    public void aVoyageOpensOnItsHome() throws Exception {
        Activity start = launch();
        assertTrue(ScreenText.await(() -> ScreenText.of(start).contains("Costa Blanca Spring Week")));
        View row = shown(start.getWindow().getDecorView(), "Costa Blanca Spring Week");
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        assertTrue(ScreenText.await(() -> Shadows.shadowOf(start).peekNextStartedActivity() != null));
        Intent home = Shadows.shadowOf(start).getNextStartedActivity();
        Activity voyage = Robolectric.buildActivity(Class.forName(home.getComponent().getClassName()).asSubclass(Activity.class), home)
                .setup().get();
        assertTrue(ScreenText.await(() -> ScreenText.of(voyage).contains("Costa Blanca Spring Week")));
        // the home's rows, scrolled through
        RecyclerView rows = (RecyclerView) shown(voyage.getWindow().getDecorView(), RecyclerView.class);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            rows.scrollToPosition(i);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            texts.addAll(ScreenText.of(voyage));
        }
        // the flight, the cruise day, the train and the destinations' days
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Madrid", "9:30 AM", "Balearic Star", "Valencia", "10:05 AM",
                "May 10, 2031 - May 15, 2031", "May 15, 2031 - May 17, 2031")));
    }

    private static View shown(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View shown(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = null;
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName()), 0)) {
            if (info.activityInfo.name.endsWith(".GuideLoadVoyageActivity")) {
                launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setClassName(context, info.activityInfo.name);
            }
        }
        return Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
    }
}
