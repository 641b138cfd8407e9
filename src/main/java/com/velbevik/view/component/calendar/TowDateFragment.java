/*
 * Holds the two times and the picker bounds in fields that onSaveInstanceState and onCreate carry
 * across recreation. A tap on either button sets pickingEnd and opens the date picker through the
 * child fragment manager. The picked date comes back through onDateChanged, which uses pickingEnd
 * to decide which time to set before it redraws and tells the host. setDates, setRange and
 * setDatesEnabled may run before the view exists: they only store values, and onViewCreated
 * applies them. Subclasses change isWithTime and the two titles.
 */
package com.velbevik.view.component.calendar;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velbevik.Navigator;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.base.DateDialogs;
import com.runawaytrips.guides.alicante.R;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Two dates, a start and an end, each picked with the date picker. Times are in milliseconds and
 * 0 means not chosen yet. Each pick is passed on to the host's DateDialogs.DateChangeListener (the
 * parent fragment, else the activity) with the picked time and whether it is the end.
 */
public class TowDateFragment extends BaseMtripFragment implements DateDialogs.DateChangeListener {

    /**
     * Bundle keys for the state saved in onSaveInstanceState.
     */
    private static final String KEY_START = "tow_date_start";
    private static final String KEY_END = "tow_date_end";
    private static final String KEY_MIN = "tow_date_min";
    private static final String KEY_MAX = "tow_date_max";
    private static final String KEY_PICKING_END = "tow_date_picking_end";

    long startTime;
    long endTime;
    /**
     * Bounds of the pickers; -1 leaves that side open.
     */
    long minDate = -1;
    long maxDate = -1;
    /**
     * onDateChanged gets no side, so it uses this field; it is saved in the bundle so the side is
     * still known after recreation.
     */
    private boolean pickingEnd;
    /**
     * Kept apart from the buttons so a call made before the view exists is applied in
     * onViewCreated.
     */
    private boolean datesEnabled = true;
    /**
     * Stays null until setDates gets a context; format then uses the default locale.
     */
    private Locale locale;

    private View startButton;
    private View endButton;
    private TextView startDateView;
    private TextView endDateView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // The start and end times default to 0, meaning not chosen, while the bounds default
            // to -1, meaning open.
            startTime = savedInstanceState.getLong(KEY_START);
            endTime = savedInstanceState.getLong(KEY_END);
            minDate = savedInstanceState.getLong(KEY_MIN, -1);
            maxDate = savedInstanceState.getLong(KEY_MAX, -1);
            pickingEnd = savedInstanceState.getBoolean(KEY_PICKING_END);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(KEY_START, startTime);
        outState.putLong(KEY_END, endTime);
        outState.putLong(KEY_MIN, minDate);
        outState.putLong(KEY_MAX, maxDate);
        outState.putBoolean(KEY_PICKING_END, pickingEnd);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tow_date_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        startButton = view.findViewById(R.id.startDateLL);
        endButton = view.findViewById(R.id.endDateLL);
        startDateView = view.findViewById(R.id.startDateTV);
        endDateView = view.findViewById(R.id.endDateTV);
        ((TextView) view.findViewById(R.id.startTitleTV)).setText(getStartTitle());
        ((TextView) view.findViewById(R.id.endTitleTV)).setText(getEndTitle());
        // false picks the start and true picks the end.
        startButton.setOnClickListener(v -> openPicker(false));
        endButton.setOnClickListener(v -> openPicker(true));
        setDatesEnabled(datesEnabled);
        // Shows times that were restored or set before the view existed.
        showDates();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        startButton = null;
        endButton = null;
        startDateView = null;
        endDateView = null;
    }

    /**
     * With notify the host hears of the new start as if it had been picked.
     */
    public void setDates(long start, long end, boolean notify, Context context) {
        startTime = start;
        endTime = end;
        // A null context keeps the previous locale.
        if (context != null) {
            locale = AppPreferences.getLocale(context);
        }
        showDates();
        if (notify) {
            // Only the start is reported, flagged as not the end; the new end is not passed on.
            notifyHost(start, false);
        }
    }

    /**
     * Limits both pickers to this span.
     */
    public void setRange(long min, long max) {
        // Only stored; the bounds take effect the next time a picker opens.
        minDate = min;
        maxDate = max;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * Off while the host saves, so the dates can't change under it.
     */
    public void setDatesEnabled(boolean enabled) {
        datesEnabled = enabled;
        // The buttons are set and nulled together, so checking one covers both.
        if (startButton != null) {
            startButton.setEnabled(enabled);
            endButton.setEnabled(enabled);
        }
    }

    /**
     * Whether the pickers ask for a time after the date.
     */
    protected boolean isWithTime() {
        return false;
    }

    protected int getStartTitle() {
        return R.string.Arriving;
    }

    protected int getEndTitle() {
        return R.string.Departing;
    }

    private void openPicker(boolean end) {
        if (!datesEnabled) {
            return;
        }
        pickingEnd = end;
        final long current = end ? endTime : startTime;
        // Either bound above 0 makes the picker bounded, so a minimum of -1 with a maximum of 5000
        // is bounded. When neither time can be used, -1 is passed as the date to open on.
        final boolean bounded = minDate > 0 || maxDate > 0;
        // A new end opens on the start when there is no end yet.
        Navigator.showDatePicker(isWithTime(), current > 0 ? current : (end && startTime > 0 ? startTime : -1),
                bounded, minDate, maxDate, false, getChildFragmentManager());
    }

    @Override
    public void onDateChanged(long date, boolean withTime) {
        // A negative date leaves both times unchanged and tells the host nothing.
        if (date < 0) {
            return;
        }
        if (pickingEnd) {
            endTime = date;
        } else {
            startTime = date;
        }
        showDates();
        // The second argument carries pickingEnd, not the withTime that came in.
        notifyHost(date, pickingEnd);
    }

    void showDates() {
        if (startDateView == null) {
            return;
        }
        startDateView.setText(format(startTime));
        endDateView.setText(format(endTime));
    }

    private String format(long time) {
        // A time of 0 or below shows as blank, so a date that is not chosen reads empty.
        if (time <= 0) {
            return "";
        }
        final Locale shown = locale != null ? locale : Locale.getDefault();
        // MEDIUM date style, with a SHORT time added when isWithTime is true.
        final DateFormat format = isWithTime()
                ? DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, shown)
                : DateFormat.getDateInstance(DateFormat.MEDIUM, shown);
        return format.format(new Date(time));
    }

    private void notifyHost(long date, boolean end) {
        // The parent fragment comes first, then the activity; with neither, the pick goes nowhere.
        if (getParentFragment() instanceof DateDialogs.DateChangeListener) {
            ((DateDialogs.DateChangeListener) getParentFragment()).onDateChanged(date, end);
        } else if (getActivity() instanceof DateDialogs.DateChangeListener) {
            ((DateDialogs.DateChangeListener) getActivity()).onDateChanged(date, end);
        }
    }
}
