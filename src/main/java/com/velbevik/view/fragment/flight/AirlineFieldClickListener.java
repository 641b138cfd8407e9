/*
 * When the airline field is tapped while empty, reloads suggestions with an empty query; once the
 * field holds text, the fragment's text watcher drives the loader instead.
 */
package com.velbevik.view.fragment.flight;

import android.os.Bundle;
import android.view.View;

import com.velbevik.tools.StringUtils;

final class AirlineFieldClickListener implements View.OnClickListener {
    private final FlightSearchFragment fragment;

    public AirlineFieldClickListener(FlightSearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(final View v) {
        if (StringUtils.isEmpty(fragment.airlineEditText.getText().toString())) {
            final Bundle bundle = new Bundle();
            bundle.putString("KY_TEXT", "");
            fragment.getLoaderManager().restartLoader(0, bundle, fragment);
        }
    }

}
