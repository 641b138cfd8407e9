package com.velbevik.view.fragment.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.view.fragment.base.BaseDialogFragment;
import com.velbevik.view.fragment.map.BaseMapDialogFragment;
import com.velbevik.view.fragment.map.BaseMapFragment;
import com.velbevik.view.fragment.map.trip.AirportMapFragment;
import com.runawaytrips.guides.alicante.R;

/**
 * Full-screen dialog with the offline map of an airport whose guide is installed, centred on the
 * flight's gate in its terminal.
 */
public class AirportMapDialog extends BaseMapDialogFragment {

    private static final String TAG_MAP = "CURRENT_FRAGMENT_MAP";

    /**
     * status and time are the flight's status and time at this airport as the detail screen shows
     * them; the map itself places the gate (or the shown gate, when the flight has no gate yet) in
     * the terminal. flightId is the flight the map belongs to.
     */
    public static void show(FragmentManager fragmentManager, String iata, String status, String shownGate, String time,
                            String gate, String terminal, boolean isArrival, int flightId) {
        final String tag = AirportMapDialog.class.toString();
        BaseDialogFragment.dismissExisting(fragmentManager, tag);
        AirportMapDialog dialog = new AirportMapDialog();
        dialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle args = new Bundle();
        args.putString("iata", iata);
        args.putString("gate", gate != null && !gate.isEmpty() ? gate : shownGate);
        args.putString("terminal", terminal);
        args.putBoolean("is_arrival", isArrival);
        args.putInt("previous_flight_id", flightId);
        dialog.setArguments(args);
        dialog.show(fragmentManager, tag);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.airport_map_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentManager manager = getChildFragmentManager();
        if (manager.findFragmentByTag(TAG_MAP) == null) {
            Fragment map = new AirportMapFragment();
            map.setArguments(getArguments());
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(R.id.map_fragment_container, map, TAG_MAP);
            transaction.commit();
        }
    }

    @Override
    public final void onGpsStatusChanged(int status) {
        Fragment map = getChildFragmentManager().findFragmentByTag(TAG_MAP);
        if (map instanceof BaseMapFragment) {
            ((BaseMapFragment) map).onGpsStatusChanged(status);
        }
    }
}
