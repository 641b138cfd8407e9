/*
 * Builds a single-choice list of sort options for a guide subject and hands the tapped option to
 * the parent fragment or activity that implements SelectionListener. getItems reads sort-key rows
 * from queryCursor and keeps ordinary keys as plain rows. A trip-date or month-date key is
 * expanded into a trip-dates row plus thirteen month rows, each with a start and end Date.
 * ItemHolder shows these rows; a tap either reports the row and dismisses at once or, for the
 * distance key, stores it in selectedItem until the location callback with the matching request
 * code. Subclasses change only where the rows come from, by overriding queryCursor.
 */
package com.velbevik.view.fragment.choice;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.velbevik.database.Database;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.GuideSubject;
import com.velbevik.guide.Trip;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.DateFormatUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.view.BaseInfoDialog;
import com.velbevik.view.fragment.base.BaseDialogFragment;
import com.velbevik.view.record.MapFilterItem;
import com.runawaytrips.guides.alicante.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class DateSubjectDialog extends BaseInfoDialog<DateSubjectDialog.DateItem, BaseInfoDialog.DataViewHolder<DateSubjectDialog.DateItem>> {
    /**
     * Subject id read from the arguments in onCreate and used by queryCursor; stays 0 when the
     * dialog is built without arguments.
     */
    private int currentSubject;
    /**
     * Month-name formatter, created lazily on the first month row so it is built only when a date
     * key is present.
     */
    private DateFormat dateFormat;
    /**
     * Distance row waiting for a location fix; set only by the click handler and consumed by
     * onLocationFound.
     */
    DateItem selectedItem;


    /**
     * Row view for one DateItem; item is replaced on every bind, so the click listener always acts
     * on the row currently shown.
     */
    public final class ItemHolder extends BaseInfoDialog.DataViewHolder {
        DateItem item;
        private final TextView titleView;

        private final ToggleButton checkBox;

        /**
         * Checked rows get the dark colour and unchecked ones the very light one, so the current
         * choice stands out.
         */
        private final int selectedColor;
        private final int unselectedColor;




        public ItemHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.itemBtn1);
            Context context = view.getContext();
            titleView.setTextColor(ContextCompat.getColor(context, R.color.darkGreyColor));
            checkBox = view.findViewById(R.id.checkVisiteIV);

            selectedColor = ContextCompat.getColor(context, R.color.darkGreyColor);
            unselectedColor = ContextCompat.getColor(context, R.color.ultraLightGreyColor);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if("distance".equalsIgnoreCase(item.key)){
                        // the distance sort needs a location fix first, see onLocationFound
                        selectedItem=item;
                        DateSubjectDialog.this.startTaskInternal(304, true, false, false);
                        return;
                    }
                    // Every other row is reported and the dialog closed at once; the listener
                    // receives the row's key, dates and sort direction, not its checked flag.
                    item.checked = !item.checked;
                    DateSubjectDialog.this.notifyResult(item);
                    DateSubjectDialog.this.dismiss();
                }
            });
        }
        @Override
        public void bind(Object data) {
            // A null item leaves the previous binding in place.
            if(data != null) {
                item = (DateItem)data;
                titleView.setText(item.title);
                checkBox.setChecked(item.checked);
                titleView.setTextColor(item.checked ? selectedColor : unselectedColor);
                // INVISIBLE rather than GONE keeps the toggle's space, so checked and unchecked
                // titles stay aligned.
                checkBox.setVisibility(item.checked ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }
    /**
     * Any dialog already shown under the same tag is removed first, so repeated calls never stack
     * two copies.
     */
    public static void show(FragmentManager manager, int currentSubject, boolean isNearMyAcco, boolean isMyWatWay) {
        BaseDialogFragment.dismissExisting(manager, DateSubjectDialog.class.toString());
        DateSubjectDialog dialog = new DateSubjectDialog();
        dialog.setStyle(STYLE_NORMAL, R.style.MtripAlertDialogStyle_translucent);
        Bundle bundle = new Bundle();
        bundle.putInt("KY_CURRENT_SUBJECT", currentSubject);
        bundle.putBoolean("is_near_my_acco", isNearMyAcco);
        bundle.putBoolean("is_on_my_way", isMyWatWay);
        dialog.setArguments(bundle);
        dialog.show(manager, DateSubjectDialog.class.toString());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            currentSubject = bundle.getInt("KY_CURRENT_SUBJECT");
        }
    }
    /**
     * The parent fragment wins over the activity when both implement SelectionListener; when
     * neither does the choice is dropped silently, while the callers still dismiss the dialog.
     */
    private void notifyResult(DateItem selectedItem) {
        if (getParentFragment() instanceof SelectionListener) {
            ((SelectionListener) getParentFragment()).onDateSelected(selectedItem.key, selectedItem.startDate, selectedItem.endDate, selectedItem.ascending);
        }else if(getActivity() instanceof SelectionListener){
            ((SelectionListener) getActivity()).onDateSelected(selectedItem.key, selectedItem.startDate, selectedItem.endDate, selectedItem.ascending);
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing these makes the next getItems build a fresh formatter for the current context
        // and forget any pending distance row.
        dateFormat = null;
        selectedItem = null;
    }

    /**
     * Returns an empty list when no listener is found, because the current subject and date range
     * come from it. Cursor columns are read by position: 0 the sort-key id, 1 the title, 2 the
     * key. Any exception is logged and the rows gathered so far are returned; the cursor is closed
     * in every case.
     */
    @Override
    public final ArrayList<DateItem> getItems() {
        ArrayList<DateItem> result = new ArrayList<>();
        Cursor cityCursor = null;
        try {
            SelectionListener selectionListener = null;
            if(getParentFragment() instanceof SelectionListener) {
                selectionListener = (SelectionListener) getParentFragment();
            }else if(getActivity() instanceof SelectionListener) {
                selectionListener =(SelectionListener)getActivity();
            }
            if(selectionListener == null){
                return result;
            }
            String keySubject = selectionListener.getCurrentSubject();
            cityCursor = queryCursor();
            while (cityCursor != null && cityCursor.moveToNext()) {
                int subjectID = cityCursor.getInt(0);
                String key = cityCursor.getString(2);

                // Both date keys expand the same way: a trip-dates row under the cursor's own key
                // when the main trip has dates, then month rows always keyed "ac_date".
                if("trip_dates".equalsIgnoreCase(key) || "ac_date".equalsIgnoreCase(key)){
                    Trip trip = Trip.getMainTrip(DatabaseHelper.getInstance(getContext()));
                    if (trip.hasDates()) {
                        String title = cityCursor.getString(1);

                        Date startDate = new Date(trip.startDate);
                        Date endDate = new Date(trip.endDate);
                        // Ascending only when the row's ZSORTKEYCONFITEM_ZASCEND column holds 1;
                        // any other value means descending.
                        boolean asc = (Database.getInt(cityCursor, "ZSORTKEYCONFITEM_ZASCEND") == 1);
                        // Matched without case, so "AC_DATE" from the listener still marks this
                        // row.
                        boolean isSelected = key.equalsIgnoreCase(keySubject);
                        result.add(new DateItem(subjectID, key, title, startDate, endDate, asc, isSelected));
                    }
                    Calendar calendaR = Calendar.getInstance();
                    // The first month row starts at the current moment rather than at midnight on
                    // the 1st, and ends at the last millisecond of the current month.
                    Date firstMonthDateBegin = calendaR.getTime();
                    calendaR.set(Calendar.HOUR_OF_DAY, calendaR.getActualMaximum(Calendar.HOUR_OF_DAY)); // 23
                    calendaR.set(Calendar.MINUTE, calendaR.getActualMaximum(Calendar.MINUTE)); // 59
                    calendaR.set(Calendar.SECOND, calendaR.getActualMaximum(Calendar.SECOND)); // 59
                    calendaR.set(Calendar.MILLISECOND, calendaR.getActualMaximum(Calendar.MILLISECOND)); // 999
                    // For example, on 14 Feb of a non-leap year this gives 28 Feb 23:59:59.999.
                    calendaR.set(Calendar.DAY_OF_MONTH, calendaR.getActualMaximum(Calendar.DAY_OF_MONTH));
                    Date firstMonthDateEnd = calendaR.getTime();

                    // Rewinds the calendar to now so the loop steps forward from the current
                    // month.
                    calendaR.setTime(firstMonthDateBegin);
                    Date startDate = selectionListener.getStartDate();
                    Date endDate = selectionListener.getEndDate();
                    // the current month and the twelve following ones
                    for (int iddd = 0; iddd < 13; iddd++) {
                        if (dateFormat == null) {
                            dateFormat = DateFormatUtils.getMonthFormat(getContext());
                        }

                        String dateLine = dateFormat.format(firstMonthDateBegin);
                        boolean asc = (Database.getInt(cityCursor, "ZSORTKEYCONFITEM_ZASCEND") == 1);
                        boolean visible = false;
                        // A month row is pre-checked only when the listener's current subject is
                        // the month key, both range dates are set and the row's whole span lies
                        // inside the range. With a range of 1 Mar 00:00 to 30 Apr 23:59, a row
                        // beginning 1 Mar and ending in March is checked, while a row beginning 1
                        // May is not, since its begin is after the range end.
                        if ("ac_date".equalsIgnoreCase(keySubject) && startDate!=null && endDate!=null) {
                            if (firstMonthDateBegin.compareTo(startDate) >= 0 && firstMonthDateBegin.compareTo(endDate) <= 0 &&
                                    firstMonthDateEnd.compareTo(endDate) <= 0 && firstMonthDateEnd.compareTo(startDate) >= 0) {
                                visible = true;
                            }
                        }
                        result.add(new DateItem(subjectID, "ac_date", dateLine, firstMonthDateBegin, firstMonthDateEnd, asc, visible));

                        // Adding the month before moving to day 1 avoids day overflow: from 31
                        // Jan, one month on gives 28 or 29 Feb, then day 1 and the minimum time
                        // fields give 1 Feb 00:00:00.000.
                        calendaR.add(Calendar.MONTH, 1);
                        calendaR.set(Calendar.DAY_OF_MONTH, 1);
                        calendaR.set(Calendar.HOUR_OF_DAY, calendaR.getActualMinimum(Calendar.HOUR_OF_DAY)); // 0
                        calendaR.set(Calendar.MINUTE, calendaR.getActualMinimum(Calendar.MINUTE));
                        calendaR.set(Calendar.SECOND, calendaR.getActualMinimum(Calendar.SECOND));
                        calendaR.set(Calendar.MILLISECOND, calendaR.getActualMinimum(Calendar.MILLISECOND));

                        firstMonthDateBegin = calendaR.getTime();

                        calendaR.set(Calendar.DAY_OF_MONTH, calendaR.getActualMaximum(Calendar.DAY_OF_MONTH));
                        calendaR.set(Calendar.HOUR_OF_DAY, calendaR.getActualMaximum(Calendar.HOUR_OF_DAY)); // 23
                        calendaR.set(Calendar.MINUTE, calendaR.getActualMaximum(Calendar.MINUTE));// 59
                        calendaR.set(Calendar.SECOND, calendaR.getActualMaximum(Calendar.SECOND));// 59
                        calendaR.set(Calendar.MILLISECOND, calendaR.getActualMaximum(Calendar.MILLISECOND));// 999

                        firstMonthDateEnd = calendaR.getTime();
                    }
                    // rows after the first date row are not read
                    break;
                }else if(subjectID > 0) {
                    String title = cityCursor.getString(1);
                    boolean asc = (Database.getInt(cityCursor, "ZSORTKEYCONFITEM_ZASCEND") == 1);
                    boolean isSelected = key.equalsIgnoreCase(keySubject);
                    result.add(new DateItem(subjectID, key, title, null, null, asc, isSelected));
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex, false);
        } finally {
            CursorUtils.close(cityCursor);
        }
        return result;
    }

    /**
     * Row source for getItems, looked up by currentSubject; subclasses override it to list another
     * set of sort keys with the same column layout.
     */
    protected Cursor queryCursor() {
        Cursor cityCursor;
        cityCursor = GuideSubject.getSortKeyCursor(DatabaseHelper.getInstance(getContext()), currentSubject);
        return cityCursor;
    }

    /**
     * Every row uses the checked-item layout and an ItemHolder, whatever the view type.
     */
    @Override
    public final DataViewHolder createViewHolder(ViewGroup viewGroup, int i) {
        return new ItemHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_view_v3_item_checked_only,
                viewGroup, false));
    }

    @Override
    public final int getLayoutId() {
        return R.layout.recycler_view_dialog_center;
    }


    @Override
    public final void onLocationFound(int locationAllUpdates, Location location) {
        // Other request codes are ignored; 304 is the code the distance row passes to
        // startTaskInternal.
        if (304 == locationAllUpdates) {
            // Nothing is reported once the dialog is closing or its list has no adapter, so a fix
            // arriving after dismissal is dropped.
            if(isActivityGone()){
                return;
            }
            DataAdapter dataAdapter = (DataAdapter) (recyclerView == null || recyclerView.getAdapter() == null ? null : recyclerView.getAdapter());
            if (dataAdapter == null) {
                return;
            }
            // Without a pending distance row a fix does nothing; with one, the row is toggled,
            // reported and the dialog closed, just as a normal tap would do.
            if (selectedItem != null) {
                selectedItem.checked = !selectedItem.checked;
                notifyResult(selectedItem);
                dismiss();
            }
        }
    }

    /**
     * Callback interface that Activities that use this fragment should implement
     * to get results.
     */
    public interface SelectionListener {
        /**
         * Receives the tapped row's key, its start and end (null for plain sort keys) and its sort
         * direction.
         */
        void onDateSelected(String dateKey, Date startDate, Date endDate, boolean asc);

        /**
         * Range currently applied; month rows wholly inside it are shown checked, and a null start
         * or end leaves every month row unchecked.
         */
        Date getStartDate();

        Date getEndDate();

        /**
         * Key of the sort option in use, compared without case against each row's key.
         */
        String getCurrentSubject();
    }

    /**
     * The key is kept here rather than in MapFilterItem, which receives an empty string in its
     * place; start and end stay null for plain sort keys.
     */
    public final static class DateItem extends MapFilterItem {
        Date startDate, endDate;
        boolean ascending;
        String key;

        public DateItem(int keyId, String key, String title, Date startDate, Date endDate, boolean ascending, boolean isChecked) {
            super(keyId, "", title, isChecked);
            this.startDate = startDate;
            this.endDate = endDate;
            this.key = key;
            this.ascending = ascending;
        }
    }
}
