/*
 * Resets the airline field from its clean button: clears the text, hides the keyboard, shows the
 * logo placeholder instead of the icon, and reloads suggestions for an empty query.
 */
package com.velbevik.view.fragment.flight;

import android.os.Bundle;
import android.view.View;

import com.velbevik.tools.ViewUtils;

final class AirlineCleanClickListener implements View.OnClickListener {
    private final FlightSearchFragment fragment;

    public AirlineCleanClickListener(FlightSearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(final View v) {
        fragment.airlineEditText.setTag("");
        fragment.airlineEditText.setText("");
        ViewUtils.hideKeyboard(fragment.airlineEditText.getEditText());
        fragment.airlineIconPlaceholder.setVisibility(View.VISIBLE);
        fragment.airlineIcon.setImageBitmap(null);
        fragment.airlineIcon.setVisibility(View.GONE);
        final Bundle bundle = new Bundle();
        bundle.putString("KY_TEXT", "");
        // Loader id 0 and the KY_TEXT key are what FlightSearchFragment.onCreateLoader reads as
        // the query.
        fragment.getLoaderManager().restartLoader(0, bundle, fragment);
    }

}
