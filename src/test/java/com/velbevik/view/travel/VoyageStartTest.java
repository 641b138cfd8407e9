package com.velbevik.view.travel;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.velbevik.config.ApiEndpoints;
import com.velbevik.view.ScreenText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import server.AppServer;

/** The voyage part's start, as a phone's launcher opens it, pointed at the server stand-in. */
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
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = null;
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName()), 0)) {
            if (info.activityInfo.name.endsWith(".GuideLoadVoyageActivity")) {
                launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setClassName(context, info.activityInfo.name);
            }
        }
        Activity start = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        assertTrue(ScreenText.of(start).toString(), ScreenText.await(() -> ScreenText.of(start).contains("Costa Blanca Spring Week")));
        start.findViewById(com.runawaytrips.guides.alicante.R.id.pastTripsTV).performClick();
        assertTrue(ScreenText.of(start).toString(), ScreenText.await(() -> ScreenText.of(start).contains("Mallorca Autumn Break")));
    }
}
