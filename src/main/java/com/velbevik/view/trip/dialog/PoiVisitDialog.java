/*
 * Lets the user edit one planned POI visit: move it to another day in an embedded calendar, switch
 * its period type with radio buttons, see whether the place is closed, or delete it. show packs
 * the ids and name into arguments, and onCreate copies them into fields. onViewCreated adds or
 * reuses the CalendarFragment, loads the period types on a background task and builds one radio
 * button per type. Each change is written to the database through TaskRunner and reported to the
 * parent fragment or, failing that, the activity through PoiVisitListener. The cached poi,
 * calendar and closedButton are read by background compute steps as well as the UI thread.
 */
package com.velbevik.view.trip.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.velbevik.Navigator;
import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.model.PeriodType;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.Poi;
import com.velbevik.guide.Trip;
import com.velbevik.guide.TripValidator;
import com.velbevik.guide.TripVisit;
import com.velbevik.view.component.calendar.CalendarFragment;
import com.velbevik.view.deeplink.DayPicker;
import com.velbevik.view.fragment.base.BaseDialogFragment;
import com.runawaytrips.guides.alicante.R;

import java.util.ArrayList;
import java.util.Date;

public class PoiVisitDialog extends BaseDialogFragment implements DayPicker.Listener{
    /**
     * Read from "KY_CURRENT_SUBJECT"; the value 900000 makes deletion use the accommodation period
     * instead of the checked radio button.
     */
    private int subjectId;
    int poiId, visitId;
    RadioGroup periodGroup;
    private CalendarFragment calendar;
    private View closedButton;
    private Poi poi;
    /**
     * Period the dialog opened with. It pre-checks the matching radio button, and onDayUpdated and
     * onCalendarRefreshed check availability against it. Radio clicks never change it.
     */
    int periodId;

    /**
     * Each notification goes to the parent fragment if it implements this, otherwise to the
     * activity, otherwise nowhere.
     */
    public interface PoiVisitListener{
        void onPeriodSelected(int day);
        void onVisitDeleted();
        void onPeriodUpdated();

        void onDialogClosed();
    }


    /**
     * Every integer argument falls back to -1 in onCreate when missing; the name is read later, in
     * onViewCreated.
     */
    public static void show(int period, int subject, int poiId, int visitId, String name, FragmentManager fm){
        dismissExisting(fm, PoiVisitDialog.class.toString());
        PoiVisitDialog dialogObject = new PoiVisitDialog();
        dialogObject.setStyle(STYLE_NO_TITLE, R.style.DialogStyle);
        Bundle args=new Bundle();
        args.putInt("facebook-session", -10000);
        args.putInt("KY_PERIOD", period);
        args.putInt("KY_CURRENT_SUBJECT", subject);
        args.putInt("ID_POI_KEY", poiId);
        args.putInt("KY_ID_VISIT", visitId);
        args.putString("ZA_ZNAME", name);
        dialogObject.setArguments(args);
        dialogObject.show(fm, PoiVisitDialog.class.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.trip_activity_switch_poi_dialog, container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final FragmentManager childFragmentManager = getChildFragmentManager();

        // Reusing the tagged child after recreation avoids stacking a second CalendarFragment over
        // the restored one.
        Fragment temp = childFragmentManager.findFragmentByTag("date_container");
        if(temp == null) {
            calendar = new CalendarFragment();
            childFragmentManager.beginTransaction().add(R.id.dateContainer,
                    calendar , "date_container").commit();
        }else{
            calendar = (CalendarFragment) temp;
        }
        // After a fresh add the transaction is only committed, not yet executed, so the picker may
        // not exist yet; the null checks skip the selection in that case.
        int dayIndex = calendar.getDayIndex();
        if(calendar.dayPicker != null){
            DayPicker picker = calendar.dayPicker;
            if(picker.dayList != null){
                picker.dayList.setSelection(dayIndex);
            }
        }

        TextView poiNameTV = view.findViewById(R.id.poiNameTV);
        poiNameTV.setText(getArguments().getString("ZA_ZNAME"));

        periodGroup = view.findViewById(R.id.periodRG);
        view.findViewById(R.id.deleteRow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The request id is also the message resource id, and onDialogAction runs the
                // deletion when it receives this same id.
                Navigator.showConfirmDialog(R.string.Do_you_want_to_delete_this_visit_from_your_trip__,
                getString(R.string.YES),
                getString(R.string.Cancel), getString(R.string.Do_you_want_to_delete_this_visit_from_your_trip__),
                null, "loading", true, true,
                childFragmentManager);
            }
        });
        closedButton = view.findViewById(R.id.closedBtn2);
        // Stays hidden until updateClosedState gets a result other than true from the availability
        // check.
        closedButton.setVisibility(View.GONE);

        TaskRunner.execute(new BackgroundTask() {
            @Override
            public Object compute() throws Exception {
                // Runs off the UI thread; poiId is already set because onCreate runs before
                // onViewCreated.
                return TripValidator.loadPeriodTypes(poiId, DatabaseHelper.getInstance(getContext()));
            }

            @Override
            public void onResult(Object result) {
                final ArrayList<PeriodType> retrieved = (ArrayList<PeriodType>) result;
                // The fragment may be destroyed while the query runs; onDestroy nulls periodGroup,
                // so this check stops buttons from being added to a dead view.
                if(isActivityGone() || periodGroup == null){
                    return;
                }
                LayoutInflater inflater = LayoutInflater.from(getContext());
                for(PeriodType row : retrieved){
                    RadioButton radioButton = (RadioButton) inflater.inflate(R.layout.trip_activity_switch_poi_radiobutton, null);
                    // The period type's id becomes the view id, so both the click handler and
                    // getCheckedRadioButtonId yield the period id directly.
                    radioButton.setId(row.idMtrip);
                    radioButton.setText(row.name);
                    // Only the button whose id equals the period passed to show starts checked;
                    // with the -1 default, none is checked.
                    radioButton.setChecked(periodId == radioButton.getId());
                    radioButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Captured before the task starts, so the compute step never touches
                            // the view.
                            final int clickedPeriod = view.getId();
                            TaskRunner.execute(new BackgroundTask() {
                                @Override
                                public Object compute() throws Exception {
                                    Trip.updateVisitPeriodType(visitId, clickedPeriod, DatabaseHelper.getInstance(getContext()));
                                    return null;
                                }

                                @Override
                                public void onResult(Object result) {
                                    // Rechecks availability for the newly clicked period, not for
                                    // periodId.
                                    updateClosedState(clickedPeriod);
                                    if(getParentFragment() instanceof PoiVisitListener){
                                        ((PoiVisitListener)getParentFragment()).onPeriodUpdated();
                                    }else if(getActivity() instanceof PoiVisitListener){
                                        ((PoiVisitListener)getActivity()).onPeriodUpdated();
                                    }
                                }
                            });
                        }
                    });
                    periodGroup.addView(radioButton);
                    periodGroup.setOnCheckedChangeListener(new PeriodCheckedListener(PoiVisitDialog.this));
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending background results test these fields, so nulling them lets late callbacks detect
        // teardown and return early.
        periodGroup = null;
        calendar = null;
        closedButton = null;
        poi = null;
    }

    /**
     * Checks in the background whether the POI is available on the calendar's chosen date for the
     * given period. closedButton is shown when the check does not return true. The POI record is
     * loaded once and cached in poi.
     */
    final void updateClosedState(int period){
        TaskRunner.execute(new BackgroundTask() {
            @Override
            public Object compute() throws Exception {
                // Caches the POI so later checks skip the lookup; onDayUpdated relies on this
                // cache being filled.
                if(poi == null){
                    poi = Poi.findById(poiId, DatabaseHelper.getInstance(getContext()));
                }
                if(poi != null){
                    Date entryDate = null;
                    if(calendar.dayPicker != null){
                        DayPicker picker = calendar.dayPicker;
                        if(picker.dates != null){
                            // Uses selectedIndex when there is no day-list widget and the index is
                            // within dates. Otherwise it uses the widget's current selection.
                            // Without a picker or dates, entryDate stays null and is passed on as
                            // null.
                            entryDate = picker.dayList == null && picker.dates.size() > picker.selectedIndex
                                    ? picker.dates.get(picker.selectedIndex)
                                    : picker.dates.get(picker.dayList.getSelection());
                        }
                    }
                    return poi.checkAvailability(entryDate,
                            DatabaseHelper.getInstance(getContext()), PeriodType.valueOf(period));
                }
                // With no POI record the result is true, which keeps the closed button hidden.
                return true;
            }

            @Override
            public void onResult(Object result) {
                Boolean closed = (Boolean) result;
                if(isActivityGone() || closedButton == null){
                    return;
                }
                closedButton.setVisibility(closed != null && closed ? View.GONE : View.VISIBLE);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if(args!=null){
            // Each missing key defaults to -1.
            subjectId = args.getInt("KY_CURRENT_SUBJECT", -1);
            poiId = args.getInt("ID_POI_KEY", -1);
            visitId = args.getInt("KY_ID_VISIT", -1);
            periodId = args.getInt("KY_PERIOD", -1);
        }
    }

    @Override
    public final void onDialogAction(int reqId, String result, Object tag) {
        if(reqId == R.string.Do_you_want_to_delete_this_visit_from_your_trip__){
            // Both values are captured on the UI thread before the task runs. Subject 900000 uses
            // the accommodation period id; otherwise the checked button's id is used, which is -1
            // when none is checked.
            final int periodType = subjectId == 900000 ? PeriodType.ACCOMMODATION.idMtrip :
                    periodGroup.getCheckedRadioButtonId();
            final int dayNumber = calendar.getSelectedDay();
            TaskRunner.execute(new BackgroundTask() {
                @Override
                public Object compute() throws Exception {
                    DatabaseHelper helper = DatabaseHelper.getInstance(getContext());
                    Trip trip = Trip.getMainTrip(helper);
                    // Accommodation periods delete visits by day and trip alone, without the POI
                    // id; other periods remove this POI's visit by day and period.
                    if(TripValidator.isAccommodationPeriod(periodType, helper)) {
                        return TripVisit.deleteAccommodationVisits(dayNumber, trip.pk, helper);
                    }else{
                        return TripVisit.removeVisit(poiId, dayNumber, periodType, true, true,
                                trip.pk, true, false, helper);
                    }
                }

                @Override
                public void onResult(Object result) {
                    if(isActivityGone()){
                        return;
                    }
                    if(getParentFragment() instanceof PoiVisitListener){
                        ((PoiVisitListener)getParentFragment()).onVisitDeleted();
                    }else if(getActivity() instanceof PoiVisitListener){
                        ((PoiVisitListener)getActivity()).onVisitDeleted();
                    }
                    // Dismisses only after the listener has been told, and only when the activity
                    // is still present.
                    dismiss();
                }
            });
        }else{
            super.onDialogAction(reqId, result, tag);
        }
    }

    @Override
    public final void onDayChanged(int day) {
        // The reported day is shifted by one before it is stored, so a reported 0 is saved as day
        // 1.
        notifyPeriodChanged(day + 1);
    }

    private void notifyPeriodChanged(int day){
        TaskRunner.execute(new BackgroundTask() {
            @Override
            public Object compute() throws Exception {
                DatabaseHelper dbHelper = DatabaseHelper.getInstance(getContext());
                Trip activeTrip = Trip.getMainTrip(dbHelper);
                // The trip's day number changes only if the visit's day update succeeded; the
                // listener gets the shifted day either way.
                boolean result = TripVisit.updateVisitDay(visitId, day, dbHelper);
                if(result){
                    result = Trip.setDayNumber(dbHelper, day, activeTrip.pk, activeTrip.shareId);
                }
                return result;
            }

            @Override
            public void onResult(Object result) {
                if(isActivityGone()){
                    return;
                }
                if(getParentFragment() instanceof PoiVisitListener){
                    ((PoiVisitListener)getParentFragment()).onPeriodSelected(day);
                }else if(getActivity() instanceof PoiVisitListener){
                    ((PoiVisitListener)getActivity()).onPeriodSelected(day);
                }
            }
        });
    }

    @Override
    public final void onDaySelected(int day) {
        notifyPeriodChanged(day + 1);
    }

    @Override
    public final void onDayUpdated(int dayNumber) {
        // Does nothing until the POI has been cached by an earlier updateClosedState, for example
        // after a radio click or onCalendarRefreshed.
        if(closedButton == null || poi==null || calendar==null || isActivityGone()){
            return;
        }
        updateClosedState(periodId);
    }

    @Override
    public final void onCalendarRefreshed() {
        // Unlike onDayUpdated this has no guards, so it can trigger the first POI load.
        updateClosedState(periodId);
    }
}
