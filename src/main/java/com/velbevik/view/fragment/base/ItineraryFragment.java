/*
 * Builds the add-to-itinerary menu and acts as parent of every form it opens. show opens it full
 * screen; onViewCreated inserts the section header and wires each choice to a form shown in this
 * fragment's child manager, which makes this fragment the forms' parent fragment. Completion
 * arrives through the AddDialogCallbacks and SaveCallback methods: an added item or a finished
 * calendar save is passed on to the activity and closes this menu, a completed add only closes it,
 * and failures and single saves or updates leave it open.
 */
package com.velbevik.view.fragment.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.VoyageQueries;
import com.velbevik.tools.Analytics;
import com.velbevik.view.agenda.AgendaListDialog;
import com.velbevik.view.fragment.accommodation.AddAccommodationDialog;
import com.velbevik.view.fragment.accommodation.AddCarDialog;
import com.velbevik.view.fragment.accommodation.AddDialogCallbacks;
import com.velbevik.view.fragment.flight.FlightSearchPanel;
import com.velbevik.view.fragment.travel.additem.AddTravelItemFragment;
import com.runawaytrips.guides.alicante.R;

import java.util.Date;

/**
 * Full-screen choice of what to add to the itinerary. Each choice opens its form as a child
 * dialog; once an item has been added this dialog closes too. An event of the device's calendar
 * within the voyage's dates is imported through AgendaListDialog, whose host is told as an added
 * item's (AddTravelItemFragment.SaveCallback).
 */
public class ItineraryFragment extends BaseDialogFragment implements AddDialogCallbacks, AddTravelItemFragment.SaveCallback {

    /**
     * Section title row of the add-to-travel lists.
     */
    public static final class HeaderRowHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;

        /**
         * Used here outside a RecyclerView too: onViewCreated inflates and binds one by hand for
         * its header.
         */
        public HeaderRowHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.headerTitleTV);
        }

        public void bind(String title) {
            titleView.setText(title);
        }
    }

    public static void show(FragmentManager fragmentManager) {
        // Dropped when there is no manager or its state is saved, since the show transaction would
        // fail then.
        if (fragmentManager == null || fragmentManager.isStateSaved()) {
            return;
        }
        dismissExisting(fragmentManager, ItineraryFragment.class.toString());
        ItineraryFragment dialog = new ItineraryFragment();
        dialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        dialog.show(fragmentManager, ItineraryFragment.class.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.itinerary_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LinearLayout items = view.findViewById(R.id.itineraryItemsLL);
        // Inflated with the list as parent for its layout parameters but not attached, so the
        // later addView can place it at a chosen index.
        HeaderRowHolder header = new HeaderRowHolder(getLayoutInflater().inflate(R.layout.add_item_to_travel_header_row, items, false));
        header.bind(getString(R.string.Add_to_your_itinerary));
        // Below the close button, above the choices.
        items.addView(header.itemView, 1);

        view.findViewById(R.id.backBtn).setOnClickListener(v -> dismiss());
        view.findViewById(R.id.addAccommodationTV).setOnClickListener(v -> AddAccommodationDialog.show(-1, getChildFragmentManager()));
        // Car and transfer share AddCarDialog and differ only in the kind string passed to it.
        view.findViewById(R.id.addTransportTV).setOnClickListener(v -> AddCarDialog.show(-1, "Car", null, getChildFragmentManager()));
        view.findViewById(R.id.addTransferTV).setOnClickListener(v -> AddCarDialog.show(-1, "Transfer", null, getChildFragmentManager()));
        view.findViewById(R.id.addFlightTV).setOnClickListener(v -> FlightSearchPanel.show(getChildFragmentManager()));
        view.findViewById(R.id.addFromCalendarTV).setOnClickListener(v -> {
            // The main voyage's dates bound the calendar search; with no dates nothing opens,
            // otherwise the first and second dates go as epoch milliseconds.
            Date[] dates = VoyageQueries.getMainVoyageDetails(false, false, DatabaseHelper.getInstance(getContext())).dates;
            if (dates != null) {
                AgendaListDialog.show(dates[0].getTime(), dates[1].getTime(), getChildFragmentManager());
            }
        });
        Analytics.trackScreen("Itinerary");
    }

    @Override
    public void onItemAdded() {
        // The activity is told before this menu closes; dismissAllowingStateLoss keeps a callback
        // that arrives after the state is saved from throwing.
        if (getActivity() instanceof AddDialogCallbacks) {
            ((AddDialogCallbacks) getActivity()).onItemAdded();
        }
        dismissAllowingStateLoss();
    }

    @Override
    public void onAddCompleted() {
        dismissAllowingStateLoss();
    }

    /**
     * A failed add leaves this menu open.
     */
    @Override
    public void onAddFailed(int errorCode) {
    }

    @Override
    public void onSaveFinished() {
        onItemAdded();
    }

    @Override
    public void onItemSaved(String voyageKey) {
    }

    @Override
    public void onItemUpdated(String voyageKey) {
    }
}
