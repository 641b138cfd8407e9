/*
 * Launches whatever activity the manifest marks as MAIN/LAUNCHER, found through the package
 * manager instead of a fixed class. It then checks that the guide list shows its three guide rows.
 */
package com.velbevik.view;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Starts the app as a phone's launcher does (the manifest's MAIN/LAUNCHER activity) and prints what
 * its first screen shows. The README's start command runs this class.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @Test
    public void launcherShowsTheGuideList() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The activity class is loaded by name from the launch intent, so the test holds no
        // compile-time reference to it.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        // The result of await is not checked; on a timeout the texts are still printed, and the
        // final assertion fails with them as its message.
        ScreenText.await(() -> ScreenText.of(activity).contains("Valencia"));
        List<String> shown = ScreenText.of(activity);
        System.out.println("Started " + launcher.getSimpleName() + "; the screen shows:");
        for (String text : shown) {
            System.out.println("  " + text);
        }
        assertTrue(shown.toString(), shown.contains("Alicante") && shown.contains("Valencia") && shown.contains("Mallorca"));
    }
}
