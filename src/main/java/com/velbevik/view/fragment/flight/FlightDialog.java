/*
 * Displays one flight from a schedule search and lets the user add it to the voyage. showDialog
 * passes the flight as JSON text. onViewCreated parses it into the flight field, fills the title
 * and the route line through describe, and wires the close button and the waiting validation
 * button. The button's task checks connectivity, builds and sends the payload, and reloads the
 * voyage. On success it dismisses the dialog and notifies a callback.
 */
package com.velbevik.view.fragment.flight;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.velbevik.Navigator;
import com.velbevik.api.TransportRepository;
import com.velbevik.offline.VoyageSync;
import com.velbevik.offline.response.ApiResponse;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.accommodation.AddDialogCallbacks;
import com.velbevik.view.fragment.base.BaseDialogFragment;
import com.runawaytrips.guides.alicante.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A flight that a schedule search found: its airline, number, airports and times, with a
 * reservation reference and a comment; Add sends it to the voyage as a plane transport
 * (VoyageSync.buildFlightPayload), reloads the voyage and tells the first parent fragment (or the
 * activity) that is an AddDialogCallbacks.
 */
public class FlightDialog extends BaseDialogFragment {

    /**
     * The flight is parsed once in onViewCreated and read again by the validation task.
     */
    private JSONObject flight;

    public static void showDialog(String flightJson, boolean editMode, FragmentManager fragmentManager) {
        BaseDialogFragment.dismissExisting(fragmentManager, FlightDialog.class.toString());
        FlightDialog dialog = new FlightDialog();
        Bundle arguments = new Bundle();
        // KY_DATA holds the raw flight JSON that onViewCreated parses.
        arguments.putString("KY_DATA", flightJson);
        arguments.putBoolean("is_edit_mode", editMode);
        dialog.setArguments(arguments);
        dialog.show(fragmentManager, FlightDialog.class.toString());
    }

    /**
     * One line for a scheduled flight, e.g. "VY 1471 Alicante (ALC) - Barcelona (BCN) 18:40".
     */
    static String describe(JSONObject flight) {
        JSONObject carrier = flight.optJSONObject("carrier");
        JSONObject from = flight.optJSONObject("departureAirport");
        JSONObject to = flight.optJSONObject("arrivalAirport");
        // substring(11, 16) takes the HH:mm part of a value shaped like yyyy-MM-ddTHH:mm. A
        // shorter string adds no time instead of throwing.
        String time = flight.optString("departureTime");
        // Each piece is added only when present: a missing carrier drops the code, and a missing
        // airport drops its part of the route.
        return (carrier != null ? carrier.optString("iata") + " " : "") + flight.optString("flightNumber")
                + (from != null ? " " + from.optString("city") + " (" + from.optString("iata") + ")" : "")
                + (to != null ? " - " + to.optString("city") + " (" + to.optString("iata") + ")" : "")
                + (time.length() >= 16 ? " " + time.substring(11, 16) : "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.flight_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // Missing or unparsable data is logged, and the dialog closes before any view is
            // filled.
            flight = new JSONObject(getArguments().getString("KY_DATA"));
        } catch (Exception e) {
            ErrorLogger.log(e, false);
            dismiss();
            return;
        }
        // The title shows the carrier's name, or nothing when there is no carrier.
        JSONObject carrier = flight.optJSONObject("carrier");
        ((TextView) view.findViewById(R.id.flightTitleTV)).setText(carrier != null ? carrier.optString("name") : "");
        ((TextView) view.findViewById(R.id.flightRouteTV)).setText(describe(flight));
        view.findViewById(R.id.closeBtn).setOnClickListener(new DismissClickListener(this));
        final EditTextMtrip reservation = view.findViewById(R.id.reservationETM);
        final EditTextMtrip comment = view.findViewById(R.id.commentETM);
        ((WaitingButton) view.findViewById(R.id.waitingValidationBtn)).setWaitingTask(new WaitingButton.WaitingTask<ApiResponse<String>>() {
            @Override
            public boolean canStart() {
                // When this returns false the task does not start; the activity's ensureConnected
                // decides, given the not-connected message.
                return ((BaseMtripActivity) getActivity()).ensureConnected(R.string.You_are_not_connected_to_the_Internet);
            }

            @Override
            public void onStart() {
            }

            @Override
            public ApiResponse<String> execute() {
                // The reservation and comment fields are read when the task runs, and an empty
                // array is passed as the last argument. A null payload ends the task with a null
                // result, which onResult reports as a failure.
                JSONObject payload = VoyageSync.buildFlightPayload(flight, comment.getText().toString(),
                        reservation.getText().toString(), new JSONArray());
                if (payload == null) {
                    return null;
                }
                ApiResponse<String> result = TransportRepository.create(payload, getContext());
                // The voyage is reloaded after the create call whatever its outcome, and before
                // the result is returned.
                VoyageSync.loadVoyage(-1, true, (BaseMtripActivity) getActivity());
                return result;
            }

            @Override
            public boolean onResult(ApiResponse<String> result) {
                // Once the activity is gone, neither a message nor a callback is attempted.
                if (isActivityGone()) {
                    return false;
                }
                // A null result and an unsuccessful response both show the connection-failure
                // message, with its placeholder filled by a contact address.
                if (result == null || !result.isSuccess()) {
                    Navigator.showMessage(getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__,
                            "info@guidepublisher.example"), (BaseMtripActivity) getActivity());
                    return false;
                }
                // The activity is only the fallback. The walk up the parent chain replaces it with
                // the nearest parent fragment that is an AddDialogCallbacks.
                AddDialogCallbacks callbacks = getActivity() instanceof AddDialogCallbacks ? (AddDialogCallbacks) getActivity() : null;
                for (Fragment parent = getParentFragment(); parent != null; parent = parent.getParentFragment()) {
                    if (parent instanceof AddDialogCallbacks) {
                        callbacks = (AddDialogCallbacks) parent;
                        break;
                    }
                }
                // The dialog is dismissed before onItemAdded, so the callback runs while this
                // dialog is already closing.
                dismiss();
                if (callbacks != null) {
                    callbacks.onItemAdded();
                }
                return false;
            }
        });
    }
}
