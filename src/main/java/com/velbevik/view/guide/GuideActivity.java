package com.velbevik.view.guide;

import android.os.Bundle;

import com.velbevik.view.BaseMtripActivity;
import com.runawaytrips.guides.alicante.R;

/**
 * Home of the selected guide, opened once a guide is picked in the guide list and whenever a
 * screen goes back to the guide. The home itself is GuideActivityFragment.
 */
public class GuideActivity extends BaseMtripActivity {

    @Override
    public void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        setContentView(R.layout.guide_activity);
        // After a recreation the fragment manager has restored the home already.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.guide_fragment_container, new GuideActivityFragment())
                    .commit();
        }
    }
}
