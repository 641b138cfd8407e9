package com.velbevik.view.deeplink;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velbevik.tools.AppPreferences;
import com.runawaytrips.guides.alicante.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * The strip of a trip's days in a calendar: one cell per day (weekday and date, or "Day n" for a
 * trip without dates) with previous and next buttons. Indexes are zero-based.
 */
public class DayPicker {

    /**
     * Hears the picker, through the calendar that holds it.
     */
    public interface Listener {
        /**
         * The previous or next button moved the selection to this index.
         */
        void onDayChanged(int day);

        /**
         * A day cell was tapped.
         */
        void onDaySelected(int day);

        /**
         * The selection changed, by either way, to this day number.
         */
        void onDayUpdated(int dayNumber);

        /**
         * The days were (re)built.
         */
        void onCalendarRefreshed();
    }

    /**
     * The row of day cells; null once the picker is released.
     */
    public DayList dayList;

    /**
     * Date of each day, or null when the trip has no dates.
     */
    public final List<Date> dates;

    public int selectedIndex;

    /**
     * Date of the selected day; null for a trip without dates.
     */
    public Date selectedDate;

    private final int dayCount;
    private final View previousButton;
    private final View nextButton;
    private Listener listener;

    public DayPicker(HorizontalScrollView scroller, LinearLayout row, View previousButton, View nextButton,
                     int dayCount, List<Date> dates, int selectedIndex, Listener listener) {
        this.dates = dates;
        this.dayCount = dayCount;
        this.previousButton = previousButton;
        this.nextButton = nextButton;
        this.listener = listener;
        this.dayList = new DayList(scroller, row);
        previousButton.setOnClickListener(v -> step(-1));
        nextButton.setOnClickListener(v -> step(1));
        select(Math.max(0, Math.min(selectedIndex, dayCount - 1)));
    }

    /**
     * Drops the views and the listener, when the calendar's view goes away.
     */
    public void release() {
        dayList = null;
        listener = null;
        previousButton.setOnClickListener(null);
        nextButton.setOnClickListener(null);
    }

    private void step(int delta) {
        int index = selectedIndex + delta;
        if (index < 0 || index >= dayCount) {
            return;
        }
        select(index);
        if (listener != null) {
            listener.onDayChanged(index);
            listener.onDayUpdated(index + 1);
        }
    }

    void onCellClicked(int index) {
        if (index == selectedIndex) {
            return;
        }
        select(index);
        if (listener != null) {
            listener.onDaySelected(index);
            listener.onDayUpdated(index + 1);
        }
    }

    private void select(int index) {
        selectedIndex = index;
        selectedDate = dates != null && index >= 0 && index < dates.size() ? dates.get(index) : null;
        previousButton.setEnabled(index > 0);
        nextButton.setEnabled(index < dayCount - 1);
        if (dayList != null) {
            dayList.highlight(index);
        }
    }

    /**
     * The cells, in a horizontal scroller that keeps the selected one in view.
     */
    public final class DayList {
        private final HorizontalScrollView scroller;
        private final LinearLayout row;

        DayList(HorizontalScrollView scroller, LinearLayout row) {
            this.scroller = scroller;
            this.row = row;
            final Context context = row.getContext();
            final SimpleDateFormat weekday = new SimpleDateFormat("EEE", AppPreferences.getLocale(context));
            final SimpleDateFormat day = new SimpleDateFormat("dd MMM", AppPreferences.getLocale(context));
            final int padding = context.getResources().getDimensionPixelSize(R.dimen.md_default_margin);
            row.removeAllViews();
            for (int i = 0; i < dayCount; i++) {
                final TextView cell = new TextView(context);
                cell.setGravity(Gravity.CENTER);
                cell.setPadding(padding, padding / 2, padding, padding / 2);
                if (dates != null && i < dates.size()) {
                    cell.setText(weekday.format(dates.get(i)) + "\n" + day.format(dates.get(i)));
                } else {
                    cell.setText(context.getString(R.string.Day) + "\n" + (i + 1));
                }
                final int index = i;
                cell.setOnClickListener(v -> onCellClicked(index));
                row.addView(cell);
            }
        }

        /**
         * Selects the day at index, as if it had been tapped.
         */
        public void setSelection(int index) {
            if (index >= 0 && index < dayCount) {
                onCellClicked(index);
            }
        }

        public int getSelection() {
            return selectedIndex;
        }

        void highlight(int index) {
            final Context context = row.getContext();
            for (int i = 0; i < row.getChildCount(); i++) {
                final View cell = row.getChildAt(i);
                final boolean selected = i == index;
                cell.setSelected(selected);
                cell.setBackgroundColor(selected ? ContextCompat.getColor(context, R.color.mainColor) : 0);
                ((TextView) cell).setTextColor(ContextCompat.getColor(context,
                        selected ? R.color.MainTxtWhiteColor : R.color.darkGreyColor));
            }
            final View cell = row.getChildAt(index);
            if (cell != null) {
                scroller.post(() -> scroller.smoothScrollTo(Math.max(0, cell.getLeft() - cell.getWidth()), 0));
            }
        }
    }
}
