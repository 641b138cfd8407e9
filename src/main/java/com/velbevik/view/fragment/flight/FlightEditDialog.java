package com.velbevik.view.fragment.flight;

import androidx.fragment.app.FragmentManager;

import com.velbevik.view.fragment.accommodation.AddCarDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens the transport form on a flight.
 */
public final class FlightEditDialog {

    private FlightEditDialog() {
    }

    /**
     * flightJson is the flight's payload; editMode fills the form from it and saves over the
     * flight, otherwise a new transport of the same type is added.
     */
    public static void showDialog(String flightJson, boolean editMode, FragmentManager fragmentManager) {
        String transportType;
        try {
            transportType = new JSONObject(flightJson).optString("transport_type", "Plane");
        } catch (JSONException e) {
            transportType = "Plane";
        }
        AddCarDialog.show(editMode ? 1 : -1, transportType, editMode ? flightJson : null, fragmentManager);
    }
}
