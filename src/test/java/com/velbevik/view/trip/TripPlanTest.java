package com.velbevik.view.trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.Trip;
import com.velbevik.view.ScreenText;
import com.velbevik.view.SuggestedItineraryActivity;
import com.velbevik.view.guide.GuideActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Planning a trip from the free guide: the trip screen, adding places, the planner, settings, order and reset. */
@RunWith(RobolectricTestRunner.class)
public class TripPlanTest {

    /** The view that shows the given text, and so takes its taps. */
    static View shown(View view, String text) {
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

    /** The next screen the activity opens, built from its intent once the manifest resolves it. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from, Class<T> type) {
        assertTrue(ScreenText.await(() -> Shadows.shadowOf(from).peekNextStartedActivity() != null));
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertNotNull(intent.getComponent() + " is declared", resolved);
        assertEquals(type.getName(), resolved.activityInfo.name);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @After
    public void leaveTheGuideAsFound() {
        // the guide database and the trip cache outlive a test
        Trip.clearTemplateShare(RuntimeEnvironment.getApplication());
    }

    @Test
    public void theGuidesSuggestedItineraryBecomesTheTrip() {
        GuideActivity home = Robolectric.buildActivity(GuideActivity.class).setup().get();
        assertTrue(ScreenText.await(() -> ScreenText.of(home).contains("Suggested itineraries")));
        ((View) shown(home.getWindow().getDecorView(), "Suggested itineraries").getParent()).performClick();
        SuggestedItineraryActivity itineraries = next(home, SuggestedItineraryActivity.class);
        assertTrue(ScreenText.await(() -> ScreenText.of(itineraries).contains("Alicante in two days")));
        ListView list = itineraries.findViewById(com.runawaytrips.guides.alicante.R.id.itineraryListView);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        TripActivity trip = next(itineraries, TripActivity.class);
        assertTrue(ScreenText.await(() -> ScreenText.of(trip).contains("Santa Barbara Castle")));
        assertTrue(ScreenText.of(trip).contains("Postiguet Beach"));
    }
}
