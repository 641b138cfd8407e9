/*
 * Shows one day of a trip as a sectioned RecyclerView list and turns taps on its rows into
 * dialogs, navigation and database updates. handleAction reads the day's visits with
 * TripVisit.queryDayVisits and copies them into three in-memory MatrixCursors: period headers plus
 * ordinary visits, accommodation visits or a placeholder, and a one-row visit-only flag.
 * loadCursors hands these cursors to the base class. TripAdapter picks a view type for each row
 * from its ZTYPE and period columns, binds the matching holder and gives the action holders the
 * shared tripListener. The listener's dialog, link and selection handlers return early while
 * isEditMode is set. The two handlers that change the day or period save them on the current Trip
 * inside a BackgroundTask's compute before acting in onResult.
 */
package com.velbevik.view.fragment.trip;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.Database;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.database.PoiSqlColumns;
import com.velbevik.guide.GroupInfo;
import com.velbevik.guide.GuideQueries;
import com.velbevik.guide.Poi;
import com.velbevik.guide.Trip;
import com.velbevik.guide.TripVisit;
import com.velbevik.model.AddSource;
import com.velbevik.model.PeriodType;
import com.velbevik.offline.AccomodationNavigator;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.DateFormatUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.Tracer;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.detail.DetailViewHelper;
import com.velbevik.view.fragment.detail.PoiDialogFragment;
import com.velbevik.view.fragment.trip.adapter.TripSectionAdapter;
import com.velbevik.view.fragment.trip.holder.PoiVisitViewHolder;
import com.velbevik.view.fragment.trip.holder.TripDetailsHolder;
import com.velbevik.view.fragment.trip.holder.TripEntryHolder;
import com.velbevik.view.fragment.trip.holder.TripNoteHolder;
import com.velbevik.view.fragment.trip.holder.TripVisitHolder;
import com.velbevik.view.fragment.trip.userreview.ReviewDialogs;
import com.velbevik.Navigator;
import com.velbevik.view.trip.dialog.ActivityDialogs;
import com.velbevik.view.trip.dialog.AlbumDialog;
import com.velbevik.view.trip.dialog.TripDialogs;
import com.velbevik.view.web.HtmlUtils;
import com.runawaytrips.guides.alicante.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Fills BaseTripListFragment's hooks for one trip day: loadCursors, createAdapter and
 * shouldShowFooter supply the rows, the adapter and the footer decision. The PoiActionsListener
 * methods at the end act on a visit picked in an ActivityDialogs sheet. Apart from tripListener,
 * the fragment declares no fields; isEditMode, selectionEnabled, selectedPoiId and recyclerView
 * are inherited from the base class.
 */
public class TripListFragment extends BaseTripListFragment implements ActivityDialogs.PoiActionsListener {

    /**
     * Listener on trip actions
     */
    private TripCallbacks tripListener = new TripCallbacks() {

        // Reacts to a visit row being moved or changed. Nothing happens in edit mode or for a
        // negative column other than -8. For a non-negative column, the chosen day and period are
        // stored first, and onItemChanged runs only afterwards in onResult.
        @Override
        public void onVisitChanged(int column, int period, int day, int poiId, int newPosition) {
            if (isEditMode) {
                return;
            }
            try {
                // -8 is also the id handleAction gives the placeholder accommodation row. This
                // branch clears the trip fragment's data and opens a TripDialogs dialog of a fixed
                // type, without saving any day or period.
                if (column == -8) {
                    getTripFragment().onDataCleared();
                    TripDialogs.showWithType(1043240, getChildFragmentManager());
                    return;
                }
                if (column < 0) {
                    return;
                }
                // compute writes day and period into the Trip object returned by getCurrentTrip,
                // then persists them with Trip.updateDayAndPeriod, keyed by the trip's pk and
                // shareId. onResult is skipped when isActivityGone reports the activity gone, so
                // onItemChanged never runs against a dead host.
                TaskRunner.execute(new BackgroundTask() {
                    @Override
                    public Object compute() throws Exception {
                        Trip trip = getTripFragment().getCurrentTrip();
                        trip.currentDay = day;
                        trip.currentPeriod = period;
                        Trip.updateDayAndPeriod(trip.currentDay, trip.currentPeriod, trip.pk, trip.shareId, DatabaseHelper.getInstance(getContext()));
                        return null;
                    }

                    @Override
                    public void onResult(Object result) {
                        if (!isActivityGone()) {
                            onItemChanged(column, poiId, newPosition);
                        }
                    }
                });
            } catch (Exception e) {
                // A failure here is only logged, and the move is dropped without feedback.
                ErrorLogger.log(e, false);
            }
        }

        // Opens the ActivityDialogs sheet for a tapped activity. The day and period are saved
        // first, and the selection state is set for the sheet's later callbacks. A negative
        // activity, or edit mode, does nothing.
        @Override
        public void onPoiChosen(int activity, int period, int day, int type, int position, int editAction, boolean isActivityListTrigger) {
            if (isEditMode) {
                return;
            }
            if (activity < 0) {
                return;
            }
            try {
                TaskRunner.execute(new BackgroundTask() {
                    @Override
                    public Object compute() throws Exception {
                        Trip trip = getTripFragment().getCurrentTrip();
                        trip.currentDay = day;
                        trip.currentPeriod = period;
                        Trip.updateDayAndPeriod(trip.currentDay, trip.currentPeriod, trip.pk, trip.shareId, DatabaseHelper.getInstance(getContext()));
                        // Tapping a row itself (isActivityListTrigger false) turns selection on,
                        // and with editAction 1 it selects getAdapterPosition(). Example: trigger
                        // false with editAction 1 sets selectionEnabled true and selectedPoiId to
                        // getAdapterPosition(). Trigger true with editAction 1 sets
                        // selectionEnabled false and selectedPoiId to getPoiIdAt(1).
                        selectionEnabled = !isActivityListTrigger;
                        if (!isActivityListTrigger && editAction == 1) {
                            selectedPoiId = getAdapterPosition();
                        } else {
                            selectedPoiId = getPoiIdAt(editAction);
                        }
                        return null;
                    }

                    @Override
                    public void onResult(Object result) {
                        if (!isActivityGone()) {
                            getContext();
                            AppSettings.isPremium();
                            // The sheet opens only after compute has stored currentDay and
                            // currentPeriod, so onDeleteVisit below reads the period set here.
                            ActivityDialogs.show(activity, type, "", position, getChildFragmentManager());
                        }
                    }
                });
            } catch (Exception e) {
                ErrorLogger.log(e, false);
            }
        }

        // Opens the POI dialog for the tapped list index, day and poiId. The constant arguments
        // are passed as they stand.
        @Override
        public void onPoiSelected(int poiIndexInList, int day, int poiId) {
            if (isEditMode) {
                return;
            }
            PoiDialogFragment.showPoiDialogWithIndex(51000, poiIndexInList, 0, true, day, poiId, getChildFragmentManager());
        }


        // Opens the album dialog for the picture and day. Edit mode blocks it like the other tap
        // handlers.
        @Override
        public void onAlbumSelected(int picture, int day) {
            if (isEditMode) {
                return;
            }

            AlbumDialog.showAlbumId(picture, day, getChildFragmentManager());
        }

        // Holders and bindViewHolder read this to style rows for edit mode. The value is read
        // live, not cached.
        @Override
        public boolean isEditing() {
            return isEditMode;
        }

        // The host activity must be a BaseMtripActivity, because the cast fails for any other
        // activity type.
        @Override
        public void onLinkClicked(String url) {
            if (isEditMode) {
                return;
            }
            CursorUtils.openUrl(url, (BaseMtripActivity) getActivity(), -1, true, true, true);
        }

        // Shows the review dialog for the row position. Edit mode blocks it.
        @Override
        public void onReviewRequested(int position) {
            if (isEditMode) {
                return;
            }
            ReviewDialogs.showDialog(position, getChildFragmentManager());
        }

        // This handler does not check edit mode, so removal works while editing. It passes the day
        // and false to removeVisit, while onDeleteVisit passes the current period and true.
        @Override
        public void onVisitRemoved(int position, int day) {
            removeVisit(position, day, false);
        }

        // Returns the a_2 built from a row's ZA_ZLATITUDE and ZA_ZLONGITUDE to use as a day's
        // location, or null. Day 0 gives null. Day 1 uses the last starting-point row. Any later
        // day uses the nearest real POI row above the first row of that day. Null is also returned
        // when there is no RecyclerView, the activity is gone, or the adapter is not a
        // TripSectionAdapter.
        @Override
        public org.mapsforge.a.a.a_2 getDayLocation(int day) {
            if (recyclerView == null || isActivityGone() || !(recyclerView.getAdapter() instanceof TripSectionAdapter)) {
                return null;
            }
            TripSectionAdapter adapter = (TripSectionAdapter) recyclerView.getAdapter();
            if (day == 0) {
                return null;
            } else if (day == 1) {
                Cursor cursor = adapter.cursor;
                // With fewer than two rows there is nothing to search, so no starting point is
                // looked up.
                if (cursor.getCount() < 2) {
                    return null;
                }
                // The scan moves the adapter's own cursor, so its position is saved here and
                // restored before returning. Without this, later binding would read the wrong row.
                adapter.savePosition();
                // Scans from the last item upward. Rows that moveToPosition cannot reach are
                // skipped. Example: with items 0 to 4 and row 3 having ZPOI_IS_STARTING_POINT 1
                // and _id 12, row 4 fails the test and row 3's coordinates are returned. A
                // negative _id disqualifies a row even if it is flagged.
                int i = adapter.getItemCount() - 1;
                org.mapsforge.a.a.a_2 position = null;
                while (i >= 0) {
                    if (cursor.moveToPosition(i)) {
                        int type = Database.getInt(cursor, "ZPOI_IS_STARTING_POINT");
                        if (type == 1 && Database.getInt(cursor, "_id") >= 0) {
                            position = new org.mapsforge.a.a.a_2(Database.getDouble(cursor, "ZA_ZLATITUDE"), Database.getDouble(cursor, "ZA_ZLONGITUDE"));
                            break;
                        }
                    }
                    i--;
                }
                adapter.restorePosition();
                return position;
            } else {
                Cursor cursor = adapter.cursor;
                adapter.savePosition();
                cursor.moveToPosition(-1);
                org.mapsforge.a.a.a_2 position = null;
                int dayOrder;
                int poiId = -1;
                int lastPosition;
                int itemCount = adapter.getItemCount();
                for (lastPosition = 0; lastPosition < itemCount; lastPosition++) {
                    if (!cursor.moveToPosition(lastPosition)) {
                        break;
                    }
                    dayOrder = Database.getInt(cursor, "ZVISIT_ORDER_IN_VIEW");
                    // Only the first row whose ZVISIT_ORDER_IN_VIEW equals the day is used. The
                    // break below ends the search whether or not a location was found.
                    if (dayOrder == day) {
                        // walk back to the closest row that is a real POI
                        int i = lastPosition - 1;
                        // Example: day 3 first appears at row 5. Row 4 has _id -2, so the walk
                        // continues to row 3 with _id 40, which supplies the coordinates. If the
                        // day starts at row 0, or no earlier row has _id >= 0, poiId stays
                        // negative and null is returned.
                        while (i >= 0 && i + 1 < cursor.getCount()) {
                            cursor.moveToPosition(i);
                            poiId = Database.getInt(cursor, "_id");
                            if (poiId >= 0) {
                                break;
                            }
                            i--;
                        }
                        if (poiId >= 0) {
                            position = new org.mapsforge.a.a.a_2(Database.getDouble(cursor, "ZA_ZLATITUDE"), Database.getDouble(cursor, "ZA_ZLONGITUDE"));
                        }
                        break;
                    }
                }
                adapter.restorePosition();
                return position;
            }
        }

    };

    /**
     * Builds this day's cursors synchronously from data through handleAction. The returned array
     * always has three cursors, though they may be empty.
     */
    @Override
    protected Cursor[] loadCursors(int data) {
        return handleAction(data);
    }

    /**
     * data and the edit flag go into the arguments Bundle under "num" and "isEditMode". Android
     * restores that Bundle when it recreates the fragment.
     */
    public static TripListFragment newInstance(int data, boolean isEditMode) {
        TripListFragment fragment = new TripListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("num", data);
        bundle.putBoolean("isEditMode", isEditMode);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The template flag is false when there is no trip fragment or no current trip, so the dialog
     * still opens in those cases.
     */
    @Override
    public void refreshItem(int success, int poiId, int index) {
        TripController tripFragment = getTripFragment();
        Trip ct = tripFragment != null ? tripFragment.getCurrentTrip() : (Trip) null;
        PoiDialogFragment.showSuggestedPoiDialog(success, poiId, index, ct != null && ct.isTemplate, getChildFragmentManager());
    }

    /**
     * Only menu position 1040 is handled here, and only for its three known action codes.
     * super.onMenuAction is called afterwards for every position and action, including those
     * handled here.
     */
    @Override
    public void onMenuAction(int position, int action) {
        if (position == 1040) {
            switch (action) {
                case 900000:
                    // compute does nothing. The add-picture dialog opens from onResult, and only
                    // while the activity exists.
                    TaskRunner.execute(new BackgroundTask() {
                        @Override
                        public Object compute() throws Exception {
                            return null;
                        }

                        @Override
                        public void onResult(Object result) {
                            if (!isActivityGone()) {
                                Navigator.showAddPictureDialog(TripListFragment.this, getContext());
                            }
                        }
                    });
                    break;
                case 12111112:
                    TaskRunner.execute(new BackgroundTask() {
                        // The trip is kept in a field because compute and onResult both need it. A
                        // null trip makes compute return null, so onResult does nothing.
                        private Trip trip;

                        @Override
                        public Object compute() throws Exception {
                            trip = getTripFragment().getCurrentTrip();
                            if (trip == null) {
                                return null;
                            }
                            boolean isPremium = AppSettings.isPremium();
                            int poiId = ActivityDialogs.createActivity(getContext(), trip, false, -1, "", isPremium);
                            return poiId;
                        }

                        @Override
                        public void onResult(Object result) {
                            // onActivityChanged runs only when compute returned an Integer poiId
                            // of 0 or more. A negative id from createActivity is ignored.
                            if (trip != null && result instanceof Integer) {
                                Integer poiId = (Integer) result;
                                if (poiId >= 0) {
                                    ActivityDialogs.onActivityChanged(getContext(), trip.pk, trip.shareId, poiId);
                                }
                            }
                        }
                    });
                    break;
                case 12111113:
                    AccomodationNavigator.openAccomodation(900001, getActivity(), false, AddSource.ACCOMODATION);
                    break;
                default:
                    break;
            }
        }
        super.onMenuAction(position, action);
    }


    /**
     * Converts the day's visit rows for data into three MatrixCursors. Index 0 holds period
     * headers and ordinary visits, index 1 holds accommodation visits or the placeholder, and
     * index 2 holds the one-row ZVISIT_HAS_VISIT flag. With no activity, all three come back
     * empty. If an exception is thrown midway, the rows added so far are still returned.
     */
    private MatrixCursor[] handleAction(int data) {
        // Each row added to cursors 0 and 1 must list exactly as many values as
        // PoiSqlColumns.cursorColumns, in that order. MatrixCursor.addRow throws on a length
        // mismatch, and the catch below then ends the whole load.
        MatrixCursor[] cursors = new MatrixCursor[]{new MatrixCursor(PoiSqlColumns.cursorColumns), new MatrixCursor(PoiSqlColumns.cursorColumns), new MatrixCursor(new String[]{"ZVISIT_HAS_VISIT"})};
        Cursor visitCursor = null;
        new Tracer();
        try {
            if (getActivity() != null) {
                GroupInfo groupInfo = GroupInfo.loadCurrentGroup(DatabaseHelper.getInstance(getContext()));

                Context c = getContext();
                Locale currLocale = AppPreferences.getLocale(c);
                SimpleDateFormat dspTimeFormat = new SimpleDateFormat("hh:mm a", currLocale);

                Trip trip = getTripFragment().getCurrentTrip();
                // The trip's hasVisitOnly is stored as 1 or 0 in the single row of the third
                // cursor.
                cursors[2].addRow(new Object[]{trip.hasVisitOnly ? 1 : 0});
                visitCursor = TripVisit.queryDayVisits(data, trip.pk, DatabaseHelper.getInstance(getContext()));
                // A true isMapModeEnabled, held here as isGuest, forces the reviewable column of
                // every visit row to 0.
                boolean isGuest = getTripFragment().isMapModeEnabled();
                // One Calendar is reused for every row. Each setTime below replaces the previous
                // value, so nothing carries over between visits.
                Calendar instance = Calendar.getInstance();
                List<Integer> period = new ArrayList<>();
                AppSettings.isPremium();
                new StringBuilder("getPoisVisitTravel.parse count ").append("");
                // Numbers visits in query order, starting at 1 and rising only for real visits.
                // Example: three visits get 1, 2 and 3, and a placeholder then gets order 4.
                int activityCnt = 1;
                new Tracer();
                boolean showAccomodations = AppSettings.getInstance(c).accommodationEnabled;
                // The loop also stops when the activity goes away, leaving the cursors partly
                // filled.
                while (visitCursor != null && visitCursor.moveToNext() && !isActivityGone()) {
                    String time, dspTime, dspDuration;
                    int duration;
                    float rating;
                    int periodType = Database.getInt(visitCursor, "ZPERIODTYPE_ZIDMTRIP");
                    String poiName = Database.getString(visitCursor, "ZA_ZNAME");
                    // Header rows use the negated period type as their id, keeping them apart from
                    // visit rows, whose ids are positive.
                    Poi poi = new Poi(-periodType);
                    poi.enabled = true;
                    poi.name = Database.getString(visitCursor, "ZPERIODTYPE_ZNAME");
                    poi.periodTypeId = periodType;
                    poi.tripId = data;
                    int readonly = Database.getInt(visitCursor, "ZPERIODTYPE_ZISACCOMMODATION");
                    boolean isAccomodation = readonly == 1;

                    int poiId = Database.getInt(visitCursor, "_id");
                    poi.hasVisit = isAccomodation || poiId > 0;
                    // Only the first row of each non-accommodation period type can produce a
                    // header. It needs a real visit (poiId > 0), and the DAY period never gets
                    // one. Example: if period 2 first appears with poiId 0 and then with poiId 7,
                    // period 2 is already recorded, so it gets no header.
                    if (!isAccomodation && !period.contains(periodType)) {
                        period.add(periodType);
                        if (poi.hasVisit && periodType != PeriodType.DAY.idMtrip) {
                            cursors[0].addRow(new Object[]{poi.id, poi.rating, poi.name, poi.symbol, poi.icon, poi.tripId, poi.periodTypeId, poi.order, poi.getLatitude(), poi.getLongitude(), poi.poiCount, poi.visitCount, poi.accommodation ? 1 : 0, poi.enabled ? 1 : 0, poi.hasVisit ? 1 : 0, poi.address, -1, "", "", poi.phone, "", "", poi.website, "", "", -1, "", "", "", "", poi.durationMinutes, "", "", 0, "", "", -1, -1, "", -1, "", poi.rank, ""});
                        }
                    }
                    // Rows with poiId 0 or less only feed the header logic above and add no visit
                    // row.
                    if (poiId > 0) {
                        rating = Database.getFloat(visitCursor, "ZA_ZRATING");
                        duration = Database.getInt(visitCursor, "ZVISIT_ZVISIT_DURATION");
                        time = Database.getString(visitCursor, "ZVISIT_ZSTART_TIME");

                        dspTime = "";
                        dspDuration = "";
                        // The shown end time is the start plus the duration, in "hh:mm a" with the
                        // app locale. Example: start "09:30 AM" with duration 90 gives "11:00 AM".
                        // A zero duration leaves both texts empty.
                        if (duration > 0) {
                            if (!StringUtils.isBlank(time)) {
                                try {
                                    instance.setTime(dspTimeFormat.parse(time));
                                    instance.add(Calendar.MINUTE, duration);
                                    dspTime = dspTimeFormat.format(instance.getTime());
                                } catch (Exception e) {
                                    ErrorLogger.log(e, false);
                                    dspTime = "";
                                }
                            }
                            // without an end time the duration is shown instead
                            if (StringUtils.isBlank(dspTime)) {
                                // Reached when the start time is blank or failed to parse. For
                                // example, a 90-minute visit without a start time shows only the
                                // formatted duration.
                                dspDuration = DateFormatUtils.formatDuration(TimeUnit.MINUTES.toMillis(duration), c).trim();
                            }
                        }

                        String categoryName = Database.getString(visitCursor, "ZCATEGORY_ZNAME");
                        String vDesc = Database.getString(visitCursor, "ZVISIT_ZCOMMENTS");
                        if (!StringUtils.isBlank(vDesc)) {
                            // Newlines become <br> so the comment keeps its line breaks when
                            // rendered as HTML.
                            vDesc = vDesc.replaceAll("\n", "<br>");
                        }
                        int mtripId = Database.getInt(visitCursor, "ZA_ZIDMTRIP");
                        // A positive ZA_ZIDMTRIP selects the POI description column; otherwise the
                        // shared-POI description is used. The HTML is decoded and flattened to
                        // plain text.
                        String poiDescription = Database.getString(visitCursor, mtripId > 0 ? "ZDESCRIPTION_POI_ZTEXTHTML" : "ZDESCRIPTION_POISHARE_ZTEXTHTML");
                        if (!StringUtils.isBlank(poiDescription)) {
                            poiDescription = HtmlUtils.toPlainText(HtmlUtils.decode(poiDescription)).trim();
                        }
                        int currentMtripOffline = -1;
                        // The field must split on "###" into exactly four parts. Example:
                        // "g###t###3###x" is kept. Java's split drops trailing empty parts, so
                        // "g###t###3###" gives three parts and falls back to the session guide id,
                        // "", "-1" and "".
                        String[] gtArray = StringUtils.nullToEmpty(Database.getString(visitCursor, "ZGUIDE_TRAVEL_TYPE")).split("###");
                        if (gtArray == null || gtArray.length != 4) {
                            gtArray = new String[4];
                            AppSession.init(c);
                            gtArray[0] = AppSession.guideId;
                            gtArray[1] = "";
                            gtArray[2] = "-1";
                            gtArray[3] = "";
                        }
                        String cityImage = Database.getString(visitCursor, "ZA_ZPICTURE");
                        String visitPicture = null;
                        // ZA_ZPICTURE is used only when it splits into exactly two parts: the
                        // picture and an integer. Otherwise the picture stays null and the offline
                        // value stays -1.
                        if (!StringUtils.isBlank(cityImage)) {
                            String[] cityImageArray = cityImage.split("###");
                            if (cityImageArray.length == 2) {
                                visitPicture = cityImageArray[0];
                                currentMtripOffline = StringUtils.toInt(cityImageArray[1]);
                            }
                        }
                        String activityType = Database.getString(visitCursor, "ZTYPE");
                        // Values follow PoiSqlColumns.cursorColumns order. Accommodation rows get
                        // empty comments, reservation code, room type and related-POI text. The
                        // category symbol is blanked for "Not classified". The visit cursor's
                        // position is recorded, and the reviewable flag comes from the database
                        // only when the group allows reviewing activities.
                        Object[] row = new Object[]{poiId, rating, poiName, visitPicture, categoryName, data, periodType, activityCnt, Database.getDouble(visitCursor, "ZA_ZLATITUDE"), Database.getDouble(visitCursor, "ZA_ZLONGITUDE"), Database.getInt(visitCursor, "ZVISIT_ZORDERINPERIOD"), mtripId, 0, 0, 0, Database.getString(visitCursor, "ZCITYAREA_ZNAME"), Database.getInt(visitCursor, "ZSUBJECT_ZIDMTRIP"), Database.getString(visitCursor, "ZSYMBOL"),
                                Database.getString(visitCursor, "ZA_ZMUNICIPALITY"), time, dspTime, activityType, poiDescription, dspDuration, "Not classified".equalsIgnoreCase(categoryName) ? "" : Database.getString(visitCursor, "ZCATEGORY_ZSYMBOL"), Database.getInt(visitCursor, "ZA_ZIDSHARE"), isAccomodation ? "" : vDesc, isAccomodation ? "" : Database.getString(visitCursor, "ZVISIT_ZRESERVATION_CODE"), isAccomodation ? "" : Database.getString(visitCursor, "ZVISIT_ZTYPE_OF_ROOM"), Database.getString(visitCursor, "ZVISIT_ZTAGS"), currentMtripOffline,
                                Database.getString(visitCursor, "ZPICTURE_CURSOR"), isAccomodation ? "" : Database.getString(visitCursor, "ZPOI_RELATED_CURSOR"), visitCursor.getPosition(), gtArray[0], gtArray[1], isGuest || groupInfo == null || !groupInfo.canReviewActivities ? 0 : Database.getInt(visitCursor, "ZA_REVIEWABLE"), Database.getInt(visitCursor, "ZVISIT_ZISOPTIONEL"), Database.getString(visitCursor, "ZVISIT_ZBOOKING_URL"), StringUtils.toInt(gtArray[2]), gtArray[3], Database.getInt(visitCursor, "ZVISIT_ZCREATORID"), "",
                        };
                        // Accommodation visits go to the second cursor and everything else to the
                        // first. Only real visits advance activityCnt.
                        cursors[isAccomodation ? 1 : 0].addRow(row);
                        activityCnt++;
                    }
                }
                // placeholder accommodation row when the day has none yet
                if (showAccomodations && cursors[1].getCount() <= 0 && !trip.isTemplate && !isEditMode) {
                    // The placeholder is disabled and uses id -8, which onVisitChanged treats as a
                    // request to clear data and open a dialog. It needs accommodation enabled in
                    // settings, a non-template trip and no edit mode.
                    Poi defaultAccomodation = new Poi(-8);
                    defaultAccomodation.enabled = false;
                    defaultAccomodation.accommodation = true;
                    defaultAccomodation.periodTypeId = PeriodType.ACCOMMODATION.idMtrip;
                    defaultAccomodation.tripId = data;
                    defaultAccomodation.order = activityCnt;
                    cursors[1].addRow(new Object[]{defaultAccomodation.id, defaultAccomodation.rating, defaultAccomodation.name, defaultAccomodation.symbol, defaultAccomodation.icon, defaultAccomodation.tripId, defaultAccomodation.periodTypeId, defaultAccomodation.order, defaultAccomodation.getLatitude(), defaultAccomodation.getLongitude(), defaultAccomodation.poiCount, defaultAccomodation.visitCount, defaultAccomodation.accommodation ? 1 : 0, defaultAccomodation.enabled ? 1 : 0, defaultAccomodation.hasVisit ? 1 : 0, defaultAccomodation.address, defaultAccomodation.sortOrder, defaultAccomodation.subtitle, defaultAccomodation.description, "", "", defaultAccomodation.openingHours, defaultAccomodation.website, "", "", -1, defaultAccomodation.entranceFee, defaultAccomodation.cityName, defaultAccomodation.municipality, defaultAccomodation.areaName, defaultAccomodation.durationMinutes, "", "", -1, "", "", 0, 0, "", -1, "", defaultAccomodation.rank, ""});
                }
            }

        } catch (Exception e) {
            // Logged without rethrowing, so the caller always gets the cursors array, possibly
            // partly filled.
            ErrorLogger.log(e, false);
        } finally {
            // Closed on every path, including early exits and exceptions. The MatrixCursors hold
            // copies of the values and do not depend on it.
            CursorUtils.close(visitCursor);
        }

        return cursors;
    }

    @Override
    protected TripSectionAdapter createAdapter(Cursor cursor) {
        // Every cursor the base class supplies is wrapped in this fragment's TripAdapter.
        return new TripAdapter(cursor);
    }

    /**
     * Binds a TripEntryHolder on the footer view with the shared listener and uses its bind result
     * as the answer. Any exception hides the footer by returning false.
     */
    @Override
    protected boolean shouldShowFooter(View v, Cursor cursor) {
        try {
            TripEntryHolder tripEntryHolder = new TripEntryHolder(v, tripListener);
            return tripEntryHolder.bind(cursor);
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared after the base teardown. Holders created later receive null, while existing
        // holders keep the reference they were given.
        tripListener = null;
    }

    /**
     * Reads premium status once at construction, so a change in it affects view types only after a
     * new adapter is created.
     */
    final class TripAdapter extends TripSectionAdapter {
        private final boolean isPremium;

        public TripAdapter(Cursor cursor) {
            super(cursor);
            TripListFragment.this.getContext();
            isPremium = AppSettings.isPremium();
        }


        /**
         * Each view type maps to one layout and holder. Types 3, 10 and 1 receive tripListener.
         * Type 4 gets no listener, and type 0 comes from the base class's header holder.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 4) {
                return new TripDetailsHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.trip_list_fragment_free_txt_row, parent, false));
            } else if (viewType == 3) {
                return new TripVisitHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.trip_list_fragment_activity_row, parent, false), viewType, tripListener);
            } else if (viewType == 10) {
                return new TripNoteHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.trip_list_fragment_activity_new_row, parent, false), viewType, tripListener);
            } else if (viewType == 1) {
                return new PoiVisitViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.trip_list_fragment_poi_activity_row, parent, false), tripListener);
            } else if (viewType == 0) {
                return onCreateHeaderViewHolder(parent);
            }
            return null;
        }

        /**
         * Decides each row's view type. Example: "free_text" gives 4, a plain "activity" gives 3,
         * an accommodation-period row gives 15, a separator gives 0, other rows give 1, and an
         * exception gives 0. A null cursor, or one before its first row, gives -1.
         */
        @Override
        public int getItemViewType(int position) {
            try {
                Cursor cursor = (Cursor) getItem(position);
                if (cursor == null || cursor.getPosition() < 0) {
                    return -1;
                }
                String rowType = Database.getString(cursor, "ZTYPE");
                if ("free_text".equalsIgnoreCase(rowType)) {
                    return 4;
                }
                boolean isActivity = "activity".equalsIgnoreCase(rowType);
                // Only the first cursor row can take the special path. It must be an activity in
                // the DAY period, and the adapter must be premium.
                if (isActivity && isPremium && Database.getInt(cursor, "ZVISIT_ZPERIODTYPE") == PeriodType.DAY.idMtrip && cursor.getPosition() == 0) {
                    String activityImages = Database.getString(cursor, "ZPICTURE_CURSOR");
                    boolean isDayActivity;
                    if (StringUtils.isBlank(activityImages) || Database.getInt(cursor, "ZA_ZIDSHARE") <= 0) {
                        isDayActivity = Database.getInt(cursor, "ZVISIT_ZPERIODTYPE") == PeriodType.DAY.idMtrip;
                    } else {
                        // Example: a non-blank picture list "a.jpg||b.jpg" with a positive
                        // ZA_ZIDSHARE splits into two parts and makes the row a note row (10).
                        boolean isValidData = activityImages.split("\\|\\|").length > 0;
                        if (isValidData) {
                            return 10;
                        }
                        isDayActivity = Database.getInt(cursor, "ZVISIT_ZPERIODTYPE") == PeriodType.DAY.idMtrip;
                    }
                    if (isDayActivity) {
                        String sku = Database.getString(cursor, "ZGUIDE_SKU");
                        boolean noGuide = GuideQueries.isNoGuideSelected(sku);
                        // No selected guide for the row's SKU, together with a blank departure
                        // IATA, falls back to the plain activity row.
                        if (noGuide && StringUtils.isBlank(Database.getString(cursor, "ZDS_ZDEPARTURE_IATA"))) {
                            return 3;
                        }
                        String gtSelectedTravelType = Database.getString(cursor, "ZVOYAGE_ZTRAVELTYPE");
                        boolean isTravel = !StringUtils.isBlank(gtSelectedTravelType);
                        if (!isTravel) {
                            AppSession.init(TripListFragment.this.getContext());
                            // Without a travel type, the row stays a plain activity when the
                            // session guide is a ghost city or the SKU is blank. AppSession is
                            // initialised before its guideId is read.
                            if (GuideQueries.isGhostCity(AppSession.guideId) || StringUtils.isBlank(sku)) {
                                return 3;
                            }
                        }
                    }
                    // Every other first-row DAY activity is shown as a note row (10).
                    return 10;
                } else if ("activity".equalsIgnoreCase(rowType)) {
                    return 3;
                } else {
                    if (Database.getInt(cursor, "ZVISIT_ZPERIODTYPE") == PeriodType.ACCOMMODATION.idMtrip) {
                        return 15;
                    }
                    return Database.getInt(cursor, "ZPOI_IS_SEPARATOR_VIEW") == 1 ? 0 : 1;
                }
            } catch (Exception e) {
                ErrorLogger.log(e, false);
            }
            return 0;
        }

        @Override
        public void bindViewHolder(final RecyclerView.ViewHolder holder, final Cursor data, int position) {
            try {
                getClass().getName();
                new Tracer();
                // A closed cursor cannot be read, so the row is left unbound rather than failing.
                if (data.isClosed()) {
                    return;
                }
                // The type is computed again, so each cast below matches the holder that
                // onCreateViewHolder built for the same type.
                int type = getItemViewType(position);
                Integer.valueOf(type);
                if (type == 4) {
                    TripDetailsHolder detailHolder = (TripDetailsHolder) holder;
                    TripCallbacks mTripDetails = tripListener;
                    String textHtml = Database.getString(data, "ZVISIT_ZCOMMENTS");
                    // The visit comment is preferred. When it is blank, the text view is hidden
                    // and shown again only if the description HTML exists and converts to non-null
                    // text.
                    if (StringUtils.isBlank(textHtml)) {
                        detailHolder.descriptionTV.setVisibility(View.GONE);
                        textHtml = Database.getString(data, "ZDESCRIPTION_ZTEXTHTML");
                        if (!StringUtils.isBlank(textHtml)) {
                            Spanned cs = CursorUtils.fromHtml(textHtml, detailHolder.descriptionTV.getResources());
                            if (cs != null) {
                                detailHolder.descriptionTV.setText(cs);
                                detailHolder.descriptionTV.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        detailHolder.descriptionTV.setVisibility(View.VISIBLE);
                        detailHolder.descriptionTV.setText(CursorUtils.fromHtml(textHtml, detailHolder.descriptionTV.getResources()));
                    }
                    // Traveller rows, tags and the background all follow the listener's current
                    // edit state.
                    DetailViewHelper.addTravellerMainRowsFor(detailHolder.otherUserFlexbox, Database.getString(data, "ZVISIT_ZDATA"), mTripDetails.isEditing());
                    DetailViewHelper.fillTags(detailHolder.tagFlexbox, Database.getString(data, "ZVISIT_ZTAGS"), mTripDetails.isEditing());
                    TripViewHelper.setBackgroundByMode(detailHolder.contentLayout, mTripDetails.isEditing());
                } else if (type == 3) {
                    TripVisitHolder holderActivity = (TripVisitHolder) holder;
                    holderActivity.bind(data, tripListener);
                } else if (type == 10) {
                    TripNoteHolder holderNote = (TripNoteHolder) holder;
                    holderNote.bind(data, tripListener);
                } else if (type == 1) {
                    PoiVisitViewHolder pollVisit = (PoiVisitViewHolder) holder;
                    pollVisit.bind(data, tripListener);
                } else if (type == 0) {
                    onBindHeaderViewHolder(holder, position);
                }
            } catch (Exception e) {
                // A row that fails to bind is logged and skipped, so the rest of the list still
                // binds.
                ErrorLogger.log(e, false);
            }

        }

    }

    // A visit's sheet (ActivityDialogs) names the visit by its place's key (ZPOI.Z_PK), the list's _id.

    @Override
    public void onMoreInfo(int visitId, int subjectId, int position) {
        // Opens the detail view through the base class's showDetail for the visit id the sheet
        // reported.
        showDetail(visitId);
    }

    @Override
    public void onDeleteVisit(int visitId) {
        // Without a trip fragment or current trip, nothing is removed. Otherwise the period stored
        // by onPoiChosen before the sheet opened is passed with true.
        Trip trip = getTripFragment() != null ? getTripFragment().getCurrentTrip() : null;
        if (trip != null)
            removeVisit(visitId, trip.currentPeriod, true);
    }

    @Override
    public void onDirections(int visitId) {
        // The POI name is looked up by the same visit id. The flag tells whether
        // Trip.findFirstPoiId returns a positive id, and the remaining constants are passed as
        // they stand.
        DatabaseHelper db = DatabaseHelper.getInstance(getContext());
        Navigator.navigateToPoi(visitId, -1, Poi.getPoiName(visitId, db), getActivity(), Trip.findFirstPoiId(db) > 0, false, 645, getChildFragmentManager());
    }
}
