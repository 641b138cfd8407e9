/*
 * Click handler that hides the soft keyboard and opens FlightEditDialog for the captured flight
 * JSON. The edit dialog is hosted in the child fragment manager of the PrivateFlightDialog that
 * created this handler.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.velbevik.tools.ViewUtils;
import com.velbevik.view.fragment.flight.FlightEditDialog;

import org.json.JSONObject;

final class FlightDetailsClickListener implements View.OnClickListener {

    private final PrivateFlightDialog fragment;
    private final JSONObject json;

    public FlightDetailsClickListener(PrivateFlightDialog fragment, JSONObject json) {
        this.fragment = fragment;
        this.json = json;
    }

    @Override
    public final void onClick(View view) {
        ViewUtils.hideKeyboard(view);
        // Using the child manager nests the edit dialog under the flight dialog rather than under
        // the activity.
        FragmentManager fm = fragment.getChildFragmentManager();
        FlightEditDialog.showDialog(json.toString(), true, fm);
    }
}
