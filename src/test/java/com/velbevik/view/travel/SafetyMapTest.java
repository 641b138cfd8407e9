package com.velbevik.view.travel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.runawaytrips.guides.alicante.R;
import com.velbevik.map.google.GoogleMtripMap;
import com.velbevik.view.ScreenText;
import com.velbevik.view.ServerStandIn;
import com.velbevik.view.fragment.map.BaseMapFragment;
import com.velbevik.view.fragment.map.ItineraryMapDialogFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The voyage's safety scores on the map that the cruise row's show-map button opens. */
@RunWith(RobolectricTestRunner.class)
public class SafetyMapTest {

    @Rule
    public ServerStandIn server = new ServerStandIn();

    @Test
    public void theCruiseRowsMapShowsTheVoyagesSafetyScores() throws Exception {
        Activity voyage = VoyageStartTest.openVoyage("Costa Blanca Spring Week");
        RecyclerView rows = (RecyclerView) VoyageStartTest.shown(voyage.getWindow().getDecorView(), RecyclerView.class);
        View button = null;
        for (int i = 0; i < rows.getAdapter().getItemCount() && button == null; i++) {
            rows.scrollToPosition(i);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            button = voyage.findViewById(R.id.show_map_btn);
        }
        button.performClick();
        ScreenText.settle();
        DialogFragment dialog = (DialogFragment) ((FragmentActivity) voyage).getSupportFragmentManager()
                .findFragmentByTag(ItineraryMapDialogFragment.class.toString());
        BaseMapFragment<?> map = (BaseMapFragment<?>) dialog.getChildFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP");
        assertTrue(ScreenText.await(() -> map.mapView != null && ((GoogleMtripMap) map.mapView).googleMap != null));
        GoogleMap googleMap = ((GoogleMtripMap) map.mapView).googleMap;
        // the score that voyage sync stored, as a marker; a tap shows it in the balloon
        assertTrue(ScreenText.await(() -> googleMap.getMarkers().size() == 1));
        googleMap.tap(googleMap.getMarkers().get(0));
        ScreenText.settle();
        List<String> balloon = new ArrayList<>();
        collect(dialog.getDialog().getWindow().getDecorView().findViewById(R.id.balloon_main_layout), balloon);
        assertEquals("[72, Valencian Community, Spain]", balloon.toString());
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
