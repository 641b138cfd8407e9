/*
 * Lists the main voyage's menu actions in a dialog and runs a tapped one through the deep-link
 * router. Each row carries its TripAction as value, which onRowClick casts back; with no main
 * voyage the list stays empty.
 */
package com.velbevik.view.fragment.quickaccess;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.VoyageQueries;
import com.velbevik.itinerary.model.ItineraryDay;
import com.velbevik.itinerary.model.TripAction;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.deeplink.DeepLinkHandler;
import com.velbevik.view.fragment.base.RowListDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The menu items of the main voyage in one list; a tap runs the item as the menu would.
 */
public class QuickAccessFragment extends RowListDialog {

    public static void show(FragmentManager fragmentManager) {
        show(new QuickAccessFragment(), null, fragmentManager);
    }

    @Override
    protected List<Row> loadRows(Context context) throws Exception {
        ArrayList<Row> rows = new ArrayList<>();
        ItineraryDay voyage = VoyageQueries.getMainVoyageDetails(false, false, DatabaseHelper.getInstance(context));
        if (voyage != null) {
            for (TripAction action : voyage.actions) {
                // Only actions whose isQuickAccess returns false become rows.
                if (!action.isQuickAccess()) {
                    rows.add(new Row(action.name, action));
                }
            }
        }
        return rows;
    }

    @Override
    protected void onRowClick(Row row) {
        // Outside a BaseMtripActivity a tap does nothing and the dialog stays open.
        if (getActivity() instanceof BaseMtripActivity) {
            BaseMtripActivity activity = (BaseMtripActivity) getActivity();
            // The activity is captured first, then the dialog is dismissed before routing.
            dismiss();
            DeepLinkHandler.routeMenuItem(true, (TripAction) row.value, activity);
        }
    }
}
