/*
 * Lets the user reorder the main trip's itinerary from one of two starts: the POI found for the
 * trip's current day, or the device location. onViewCreated wires the toggle pair and the reorder
 * button to listener objects that hold this dialog. It also checks in the background whether a
 * default start exists, to decide whether the first toggle is enabled. The reorder button either
 * asks for a location fix, which arrives in onLocationFound, or calls startReorderThread directly.
 * reorderInBackground runs on a plain thread and posts uiCallback when done. The chosen start is
 * saved under "U_ORDER_STARTING_POINT", with 0 meaning the default start and 1 meaning location.
 */
package com.velbevik.view.trip.dialog;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentManager;

import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.Poi;
import com.velbevik.guide.Trip;
import com.velbevik.itinerary.order.ItineraryOrderer;
import com.velbevik.offline.dialog.FragmentDialogHelper;
import com.velbevik.view.component.ToggleButtonPair;
import com.velbevik.view.fragment.base.BaseDialogFragment;
import com.velbevik.view.fragment.base.ProgressDialogFragment;
import com.velbevik.tools.EventAnalytics;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.AnalyticsParams;
import com.velbevik.Navigator;
import com.runawaytrips.guides.alicante.R;

public class ReorderTripDialog extends BaseDialogFragment {
    ToggleButtonPair orderToggles;
    /**
     * Last fix from onLocationFound; while it is null and the setting is enabled,
     * reorderInBackground falls back to the default start.
     */
    protected Location location;
    private Runnable reorderTask;
    /**
     * Copied from the first toggle on the UI thread; volatile so the reorder thread sees the value
     * written before it started.
     */
    private volatile boolean firstStartChecked;

    public static void show(FragmentManager fm){
        removeDialogs(fm);
        ReorderTripDialog dialogObject = new ReorderTripDialog();
        dialogObject.setStyle(STYLE_NO_TITLE, R.style.DialogStyle);

        Bundle args=new Bundle();

        args.putInt("facebook-session", 1049);
        dialogObject.setArguments(args);
        dialogObject.show(fm, ReorderTripDialog.class.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.trip_activity_switch_order_dialog, container,false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View startingInclude =view.findViewById(R.id.startingInclude);
        orderToggles = new ToggleButtonPair((ToggleButton) startingInclude.findViewById(R.id.firstTB),
                (ToggleButton) startingInclude.findViewById(R.id.secondTB));
        if (AppSettings.getInstance(getContext()).enabled) {
            startingInclude.setVisibility(View.VISIBLE);
            // A stored 0 selects the first (default start) toggle; any other value selects the
            // second.
            orderToggles.setSelected(AppPreferences.getInt("U_ORDER_STARTING_POINT", getContext()) == 0);
        }else{
            startingInclude.setVisibility(View.GONE);
            view.findViewById(R.id.startingFromLayout).setVisibility(View.GONE);
        }

        reorderTask = new ReorderRunnable(this);
        view.findViewById(R.id.reOrderBtn).setOnClickListener(new ReorderClickListener(this));
        orderToggles.setFirstTouchListener(new DefaultStartListener(this));
        orderToggles.setSecondTouchListener(new LocationStartListener(this));

        TaskRunner.execute(new BackgroundTask() {
            @Override
            public Object compute() throws Exception {
                return hasVisitsForMainTrip();
            }

            @Override
            public void onResult(Object result) {
                Boolean have = (Boolean) result;
                super.onResult(have);
                if(isActivityGone()){
                    return;
                }
                if(have!=null && orderToggles !=null) {
                    orderToggles.firstButton.setEnabled(have);
                }
            }

            // True only when the setting is on and the main trip has a POI for its current day;
            // any exception is logged and yields false, which disables the first toggle.
            private Boolean hasVisitsForMainTrip(){
                try {
                    if (AppSettings.getInstance(getContext()).enabled) {
                        Trip main = Trip.getMainTrip(DatabaseHelper.getInstance(getContext()));
                        Poi target = Poi.findByDay(main.currentDay, main.pk, false, DatabaseHelper.getInstance(getContext()));
                        return target != null;
                    }
                }catch (Exception exc){
                    ErrorLogger.log(exc, false);
                }
                return false;
            }
        });
    }

    final void showProgress(){
        Navigator.showProgressDialog(R.string.Please_wait_while_we_re_order_your_trip_itinerary,
                getString(R.string.Cancel),
                getString(R.string.Please_wait_while_we_re_order_your_trip_itinerary),
                getActivity().getSupportFragmentManager());
    }

    final void startReorderThread(){
        // The toggle is read here, before leaving the UI thread, so the worker never touches
        // views.
        firstStartChecked = orderToggles != null && orderToggles.firstButton.isChecked();
        // A plain Thread rather than TaskRunner; completion is signalled by posting uiCallback.
        new Thread(reorderTask).start();
    }

    final Runnable uiCallback = new ReorderDoneRunnable(this);

    /**
     * References are dropped here. UI callbacks check isActivityGone before using the dialog.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        orderToggles=null;
        location=null;
        reorderTask=null;
    }

    @Override
    public final void onLocationFound(int sourceCode, Location location){
        super.onLocationFound(sourceCode, location);
        if(isActivityGone()){
            return;
        }
        this.location = location;
        try {
            // Code 306 is the fix requested by the reorder button, so reordering starts now. Code
            // 307 follows a choice of the location toggle, so 1 is saved and the second toggle is
            // selected.
            if (sourceCode == 306) {
                startReorderThread();
            }else if(sourceCode == 307){
                AppPreferences.putInt("U_ORDER_STARTING_POINT", 1, getContext());
                orderToggles.setSelected(false);
            }
        }catch (Exception exc){
            ErrorLogger.log(exc, false);
        }
    }


    @Override
    public final void onLocationError(int sourceCode, Location location){
        super.onLocationError(sourceCode, location);
        // Both codes hide the progress dialog; only 307 also reverts to the default start and
        // selects the first toggle.
        if(sourceCode == 306){
            FragmentDialogHelper.hideProgress(getActivity());
        }
        if(sourceCode == 307){
            FragmentDialogHelper.hideProgress(getActivity());
            AppPreferences.putInt("U_ORDER_STARTING_POINT", 0, getContext());
            orderToggles.setSelected(true);
        }
    }

    // Runs on the UI thread once the itinerary has been reordered.
    static void finishReorder(ReorderTripDialog dialog){
        if(!dialog.isActivityGone()){
            EventAnalytics.logEvent(dialog.getContext(), "other",
                    new AnalyticsParams().put("item_category", "itinerary").put("action", "order").bundle);
            ProgressDialogFragment.hide(dialog.getActivity().getSupportFragmentManager());
            notifyPositive(dialog);
            dialog.dismiss();
        }
    }

    // Reorders the main trip from the default starting point or from the user's location.
    static void reorderInBackground(ReorderTripDialog dialog){
        Trip main = Trip.getMainTrip(DatabaseHelper.getInstance(dialog.getContext()));
        // The default start is used when the setting is on and either the first toggle was checked
        // or no fix is stored. For example, with the setting on, the second toggle checked and
        // location null, orderFromPoi is used. With the setting off and no location, nothing is
        // reordered, but the UI callback is still posted.
        if(AppSettings.getInstance(dialog.getContext()).enabled
                && (dialog.firstStartChecked || dialog.location == null)){
            ItineraryOrderer.orderFromPoi(main,
                    Poi.findByDay(main.currentDay, main.pk, false, DatabaseHelper.getInstance(dialog.getContext())),
                    DatabaseHelper.getInstance(dialog.getContext()));
        }else{
            Location location = dialog.location;
            if(location != null){
                ItineraryOrderer.orderFromLocation(main, new org.mapsforge.a.a.a_2(location),
                        DatabaseHelper.getInstance(dialog.getContext()));
            }
        }
        if(dialog.uiCallback != null && !dialog.isActivityGone()){
            dialog.getActivity().runOnUiThread(dialog.uiCallback);
        }
    }

    static void onReorderClicked(ReorderTripDialog dialog){
        // Location start: shows progress and requests a fix with code 306; reordering continues in
        // onLocationFound.
        if(dialog.orderToggles.secondButton.isChecked()){
            dialog.showProgress();
            dialog.startTaskInternal(306, true, false, true);
            return;
        }
        // The first toggle is enabled only when a default start exists, so reordering can begin at
        // once; otherwise there is nothing to reorder and the dialog just closes.
        if(dialog.orderToggles.firstButton.isEnabled()){
            dialog.showProgress();
            dialog.startReorderThread();
            return;
        }
        ProgressDialogFragment.hide(dialog.getActivity().getSupportFragmentManager());
        dialog.dismiss();
    }

    static boolean selectDefaultStart(ReorderTripDialog dialog){
        // Returns whatever the preference write reports.
        return AppPreferences.putInt("U_ORDER_STARTING_POINT", 0, dialog.getContext());
    }

    /**
     * Nothing is stored here. onLocationFound stores 1 when the fix arrives, and onLocationError
     * reverts to 0.
     */
    static boolean selectLocationStart(ReorderTripDialog dialog){
        dialog.startTaskInternal(307, true, false, true);
        return true;
    }
}
