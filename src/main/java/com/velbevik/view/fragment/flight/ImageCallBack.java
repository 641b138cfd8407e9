package com.velbevik.view.fragment.flight;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velbevik.tools.ErrorLogger;
import com.velbevik.view.fragment.base.BaseDialogFragment;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The choice between the flights a schedule search found ("scheduledFlights" of the answer): the
 * tapped one goes to the parent fragment's Callback, or else the activity's.
 */
public class ImageCallBack extends BaseDialogFragment {

    /**
     * The host of a flight search: told the chosen flight's JSON, or that a search was asked for.
     */
    public interface Callback {
        void onErrorMessage(String message);

        void onSearchRequested();
    }

    public static ImageCallBack newInstance(String schedules) {
        ImageCallBack dialog = new ImageCallBack();
        Bundle arguments = new Bundle();
        arguments.putString("KY_DATA", schedules);
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout list = new LinearLayout(inflater.getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        try {
            JSONArray flights = new JSONObject(getArguments().getString("KY_DATA")).optJSONArray("scheduledFlights");
            for (int i = 0; flights != null && i < flights.length(); i++) {
                final JSONObject flight = flights.getJSONObject(i);
                TextView row = (TextView) inflater.inflate(android.R.layout.simple_list_item_1, list, false);
                row.setText(FlightDialog.describe(flight));
                row.setOnClickListener(v -> {
                    Callback callback = getParentFragment() instanceof Callback ? (Callback) getParentFragment()
                            : getActivity() instanceof Callback ? (Callback) getActivity() : null;
                    dismiss();
                    if (callback != null) {
                        callback.onErrorMessage(flight.toString());
                    }
                });
                list.addView(row);
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
        return list;
    }
}
