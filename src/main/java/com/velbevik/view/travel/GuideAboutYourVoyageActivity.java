/*
 * Shows a plain text screen whose description view is filled from the "KY_TEXT" intent extra.
 * Closing the screen just finishes the activity.
 */
package com.velbevik.view.travel;

import android.os.Bundle;
import android.widget.TextView;

import com.velbevik.tools.Analytics;
import com.velbevik.view.BaseMtripActivity;
import com.runawaytrips.guides.alicante.R;

public class GuideAboutYourVoyageActivity extends BaseMtripActivity {

    @Override
    public final void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        setContentView(R.layout.guide_about_your_voyage);
        getApplicationContext();
        Analytics.trackScreen("About travel");

        final TextView descriptionTV = (TextView) findViewById(R.id.descriptionTV);
        // If that extra is absent, getStringExtra returns null and the view shows no text.
        descriptionTV.setText(getIntent().getStringExtra("KY_TEXT"));

    }

    @Override
    public final void closeScreen() {
        finish();
    }
}
