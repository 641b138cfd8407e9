package com.velbevik.view.trip;

import android.content.Context;
import android.os.Bundle;

import com.velbevik.Navigator;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.trip.TripFragment;
import com.runawaytrips.guides.alicante.R;

/**
 * The trip screen: hosts TripFragment, which shows the trip's days and its banner actions.
 */
public class TripActivity extends BaseMtripActivity {

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        setContentView(R.layout.trip_activity);
        // After a recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.tripFragmentContainer, new TripFragment(), TripFragment.class.toString())
                    .commit();
        }
    }

    @Override
    public void closeScreen() {
        Navigator.openHome(true, (Context) this);
    }
}
