/*
 * Renders one trip's itinerary in a RecyclerView from a database cursor. Up to three rows derived
 * from the ItineraryDay come before the cursor rows (a download switch, a before-documents row and
 * a pinned map), and up to two come after them (an after-documents row and a satisfaction survey).
 * getItemCount adds these extra rows to the cursor count, and getItemViewType turns a list
 * position into a numeric view-type code and shifts it onto a cursor row. onCreateViewHolder
 * builds the holder class for that code, and bindViewHolder casts the holder back and fills it.
 * The holders share the adapter's date formats, its listener, the visitsCache of JSON parsed from
 * ZDEST_ZVISITS per ZDS_ZIDM, and the column indexes cached by loadColumns. onDestroy sets
 * released before dropping this state, and binds and asynchronous callbacks check that flag so
 * they stop before touching views.
 */
package com.velbevik.view.travel.voyage;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Priority;
import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.Database;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.dao.model.AncillaryItem;
import com.velbevik.dao.model.voyage.TravelTypeChecker;
import com.velbevik.dao.services.DownloadService;
import com.velbevik.dao.services.EventIntentService;
import com.velbevik.guide.AncillaryInfo;
import com.velbevik.guide.Currency;
import com.velbevik.guide.DestinationQueries;
import com.velbevik.guide.GuideQueries;
import com.velbevik.guide.ItemJsonBuilder;
import com.velbevik.guide.TransportOption;
import com.velbevik.guide.VoyageQueries;
import com.velbevik.itinerary.model.CruiseItem;
import com.velbevik.itinerary.model.ItineraryDay;
import com.velbevik.itinerary.model.TransportItem;
import com.velbevik.itinerary.model.TripAction;
import com.velbevik.format.FormatLocales;
import com.velbevik.offline.FileStorage;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.DateFormatUtils;
import com.velbevik.tools.DateFormats;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.FileUtils;
import com.velbevik.tools.FontUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.Strings;
import com.velbevik.tools.ToastUtils;
import com.velbevik.tools.Tracer;
import com.velbevik.tools.ViewUtils;
import com.velbevik.util.CoordinateUtils;
import com.velbevik.util.DateUtils;
import com.velbevik.view.fragment.base.adapter.BaseViewHolder;
import com.velbevik.view.component.IconImageView;
import com.velbevik.view.component.ImageCallback;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.ImageViewWithCallBack;
import com.velbevik.view.component.SwitchButtonSmall;
import com.velbevik.view.component.list.BaseCursorAdapter;
import com.velbevik.view.travel.voyage.holder.BaseVoyageHolder;
import com.velbevik.view.travel.voyage.holder.SatisfactionSurveyHolder;
import com.velbevik.view.travel.voyage.holder.VoyageItemHolder;
import com.velbevik.view.travel.service.OtherServiceViewHolder;
import com.velbevik.view.web.HtmlUtils;
import com.runawaytrips.guides.alicante.R;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.apache.commons.text.WordUtils;

public final class VoyageAdapter extends BaseCursorAdapter {
    /**
     * Key: idm
     */
    SparseArray<TransportItem> visitsCache = new SparseArray<>();
    private HashMap<String, ? super TransportItem> stringCache = new HashMap<>();
    /**
     * Local-zone date and day formats built from the app locale in the constructor. Holders
     * receive them as parameters or read them straight from the adapter.
     */
    public DateFormat dateFormat, dayFormat;
    public DateFormat shortTimeFormat;
    SimpleDateFormat dateTimeFormat = DateFormats.dateTimeFormat();
    private SimpleDateFormat timeOnlyFormat;
    private DateFormat monthFormat;
    /**
     * Set to true first thing in onDestroy. bindViewHolder, the image callbacks and
     * DownloadHolder's background result all check it, so late callbacks return before touching
     * views or nulled fields.
     */
    boolean released = false;

    /**
     * Kept separate from dateFormat, dayFormat and shortTimeFormat because setTimeZone changes the
     * instance it is called on. Sharing one object would switch the local formats to GMT as well.
     */
    private final DateFormat dateFormatGmt;
    private DateFormat dayFormatGmt;
    private DateFormat timeFormatGmt;
    final VoyageListener listener;

    /**
     * Day-level trip state that drives the five extra rows. When it is null none of them exist and
     * getItemViewType maps positions straight onto cursor rows. onDestroy calls reset on it and
     * then drops the reference.
     */
    public ItineraryDay trip = null;
    /**
     * Passed as the time-format argument to the OtherService, Flight and Transport binders in
     * bindViewHolder.
     */
    private DateFormat timeFormat = DateFormats.dateFormat();

    private Currency hotelPrefs, hotelPrefs2;
    private NumberFormat numberFormat;

    /**
     * Column indexes looked up once per cursor by loadColumns instead of on every bind.
     * Cursor.getColumnIndex yields -1 for a column the cursor lacks.
     */
    int airportBookingColumn, layoverRemainingColumn, airportTransferHiddenColumn;
    /**
     * Static, so every adapter instance and every inner holder reads the index set by whichever
     * adapter ran loadColumns last. getItemViewType, CruiseHolder and MacroMapHolder read it
     * through cursor.getInt.
     */
    static int cruiseIdColumn;

    public VoyageAdapter(ItineraryDay trip, VoyageListener clickListener, Currency hotelPrefs, Currency hotelPrefs2, NumberFormat numberFormat, Cursor cursor, Context context) {
        super(cursor);

        listener = clickListener;

        dateFormat = DateFormatUtils.getDateFormat(context);
        // Fetched again rather than copied from dateFormat, so the GMT zone set on the next line
        // stays on this instance only.
        dateFormatGmt = DateFormatUtils.getDateFormat(context);
        dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        dayFormat = DateFormatUtils.getDayFormat(context);
        dayFormatGmt = DateFormatUtils.getDayFormat(context);
        dayFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Uses the short time style in the locale held by AppPreferences rather than the device
        // default. timeFormatGmt below is a second instance of the same style, kept apart for the
        // same reason as dateFormatGmt.
        shortTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, AppPreferences.getLocale(context));
        timeFormatGmt = DateFormat.getTimeInstance(DateFormat.SHORT, AppPreferences.getLocale(context));
        timeFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        timeOnlyFormat = DateFormats.timeFormat();
        monthFormat = DateFormatUtils.getMonthFormat(context);

        this.trip = trip;
        this.hotelPrefs = hotelPrefs;
        this.hotelPrefs2 = hotelPrefs2;
        this.numberFormat = numberFormat;

        // The column indexes must be loaded before the first bind. swapCursor repeats this for
        // every new cursor.
        loadColumns(cursor);
    }

    private void loadColumns(Cursor cursor) {
        // A null cursor returns here and leaves the previous indexes in place, so they still
        // describe the old cursor's layout.
        if (cursor == null) return;

        airportBookingColumn = cursor.getColumnIndex("ZHAS_BOOKING_AIRPORT");
        layoverRemainingColumn = cursor.getColumnIndex("ZTO_LAYOVER_REMAINING_TIME");
        airportTransferHiddenColumn = cursor.getColumnIndex("Z_IS_AIRPORT_TRANSFER_HIDDEN");
        cruiseIdColumn = cursor.getColumnIndex("ZDS_CRUISEID");
    }

    /**
     * Convenience form that shows only the dates of the range, with no times.
     */
    public static void setDateRange(long timeMillis, long timeMillis2, DateFormat format, TextView view) {
        setDateRange(timeMillis, timeMillis2, format, false, null, view);
    }

    /**
     * Writes the formatDateRange result into view, which must not be null.
     */
    public static void setDateRange(long timeMillis, long timeMillis2, DateFormat format, boolean includeTime, DateFormat formatTime, TextView view) {
        view.setText(formatDateRange(timeMillis, timeMillis2, format, includeTime, formatTime));
    }

    /**
     * Builds a range label by comparing the formatted days and, when asked, the formatted times.
     * With different day labels D1 and D2 and includeTime on, the result is "D1, T1 - D2, T2", and
     * without times it is "D1 - D2". When both days format to the same text, the result is "D1, T1
     * - T2", or "D1, T1" if the times also match, or just "D1" when times are off. includeTime
     * with a null formatTime acts as false.
     */
    public static String formatDateRange(long timeMillis, long timeMillis2, DateFormat format, boolean includeTime, DateFormat formatTime) {
        String from = formatDate(timeMillis, format),
                to = formatDate(timeMillis2, format);

        // Formatted strings are compared ignoring case, so two instants count as the same day
        // whenever the chosen format prints them alike. A coarser format therefore merges more
        // values.
        if (!from.equalsIgnoreCase(to)) {
            if (includeTime && formatTime != null)
                return String.format("%s, %s - %s, %s", from, formatTime.format(timeMillis), to, formatTime.format(timeMillis2));
            else
                return String.format("%s - %s", from, to);
        } else if (includeTime && formatTime != null) {
            // Reached only once both dates printed the same. The times are compared the same way,
            // so equal minutes collapse to a single time.
            String fromTime = formatTime.format(timeMillis), toTime = formatTime.format(timeMillis2);
            if (!fromTime.equalsIgnoreCase(toTime))
                return String.format("%s, %s - %s", from, fromTime, toTime);
            else
                return String.format("%s, %s", from, fromTime);

        } else
            return from;
    }

    /**
     * Single entry point for formatting one date, so every holder formats dates the same way. The
     * long is boxed into a Number, which DateFormat.format accepts; format must not be null.
     */
    public static String formatDate(long timeMillis, DateFormat format) {
        return format.format(timeMillis);
    }

    /**
     * Creates the holder that matches a view-type code from getItemViewType. This mapping and the
     * casts in bindViewHolder must change together, or binding throws ClassCastException. Codes 0,
     * 142, 148, 142232, 148148 and 14222 have no branch and fall through to ItemHolder. Holders
     * that take a listener get the single VoyageListener under the narrower interface their
     * constructor declares. Inner holders without that argument read the adapter's listener field
     * directly.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder holder;

        // The before-documents and after-documents codes share one layout and one holder, and
        // bindViewHolder tells them apart through isBefore. AccommodationHolder is static, so the
        // currency and number formats are passed in rather than read from the adapter.
        if (viewType == 14165)
            holder = new OtherServiceViewHolder(inflater.inflate(R.layout.guide_voyage_items_other_service, parent, false));
        else if (viewType == 14145)
            holder = new ActivityHolder(inflater.inflate(R.layout.guide_voyage_items_activity, parent, false), listener);
        else if (viewType == 143323)
            holder = new DownloadHolder(inflater.inflate(R.layout.guide_voyage_items_dl_data, parent, false), listener);
        else if (viewType == 1433236 || viewType == 1433237)
            holder = new DocInfoHolder(inflater.inflate(R.layout.guide_voyage_items_trip_info_doc_info, parent, false), listener);
        else if (viewType == 144)
            holder = new AccommodationHolder(inflater.inflate(R.layout.guide_voyage_items_acco_info, parent, false), listener, hotelPrefs, hotelPrefs2, numberFormat);
        else if (viewType == 14154)
            holder = new CruiseHolder(inflater.inflate(R.layout.guide_voyage_items_cruise, parent, false));
        else if (viewType == 1433235)
            holder = new MacroMapHolder(inflater.inflate(R.layout.guide_voyage_items_macro_map, parent, false));
        else if (viewType == 1415423)
            holder = new CruiseStopHolder(inflater.inflate(R.layout.guide_voyage_items_cruise_stop, parent, false), listener);
        else if (viewType == 44145 || viewType == 44155)
            holder = new FlightHolder(inflater.inflate(R.layout.guide_voyage_items_flight_info, parent, false));
        else if (viewType == 41414)
            holder = new TransportHolder(inflater.inflate(R.layout.guide_voyage_items_transport, parent, false));
        else if (viewType == 14155)
            holder = new TransferHolder(inflater.inflate(R.layout.guide_voyage_items_transfer, parent, false));
        else if (viewType == 1410)
            holder = new SatisfactionSurveyHolder(inflater.inflate(R.layout.guide_voyage_items_satisfaction_survey, parent, false), listener);
        else if (viewType == 14223231)
            holder = new TripHolder(inflater.inflate(R.layout.guide_voyage_items_o_trips_2, parent, false), listener);
        else
            holder = new ItemHolder(inflater.inflate(R.layout.guide_voyage_items, parent, false), listener);

        // A code that matches no branch still gets an ItemHolder, so this never returns null.
        return holder;
    }

    /**
     * Extra rows are resolved first. With canCheckIn, hasBeforeDocs and a pinned MyTrip all true,
     * positions 0, 1 and 2 return 143323, 1433236 and 1433235. At the tail, with isLocked the last
     * position is the survey (1410), and with hasAfterDocs the position before it is the
     * after-documents row. Without a survey, the after-documents row is the last one. All
     * remaining positions are shifted back by the number of head rows and classified from the
     * cursor row's columns.
     */
    @Override
    public int getItemViewType(int position) {
        // index is the position of the last head row placed so far. Starting at -1 when there is
        // no check-in row means the next head row lands at position 0.
        int index,
                hasCheckIn = (trip != null && trip.canCheckIn()) ? 1 : 0;

        if (hasCheckIn > 0)
            index = 0;
        else
            index = -1;

        if (index == position && hasCheckIn > 0) return 143323;

        // Each present head row moves index on by one and takes that position. With only
        // hasBeforeDocs true, index goes from -1 to 0 and the documents row sits at position 0.
        int hasBeforeDocs = (trip != null && trip.hasBeforeDocs) ? 1 : 0;
        if (hasBeforeDocs > 0)
            index++;
        if (index == position && hasBeforeDocs > 0) return 1433236;

        int hasPosition = (trip != null && trip.isPinned && TravelTypeChecker.isMyTrip(trip.travelType)) ? 1 : 0;
        if (hasPosition > 0)
            index++;
        if (index == position && hasPosition > 0) return 1433235;

        int hasSurvey = (trip != null && trip.isLocked) ? 1 : 0;

        int hasAfterDocs = (trip != null && trip.hasAfterDocs) ? 1 : 0;
        int count = getItemCount();
        // Counted from the end. With 12 items and a survey, the documents row is position 10 and
        // the survey 11; without a survey, the documents row is 11.
        int docPos = count - 1 - hasSurvey;
        if (hasAfterDocs > 0 && docPos == position) return 1433237;

        if (hasSurvey > 0 && (count - 1) == position)
            return 1410;

        // Recomputes the head-row count to turn a list position into a cursor position. With a
        // check-in row and a pinned map, list position 5 reads cursor row 3. The tail rows need no
        // shift because they returned above.
        if (trip != null) {
            hasCheckIn = trip.canCheckIn() ? 1 : 0;
            hasPosition = (trip != null && trip.isPinned && TravelTypeChecker.isMyTrip(trip.travelType)) ? 1 : 0;
            hasBeforeDocs = (trip != null && trip.hasBeforeDocs) ? 1 : 0;
            position -= (hasCheckIn + hasPosition + hasBeforeDocs);
        }


        // Only the shifted index reaches the cursor. This getItem call happens before any holder
        // reads the cursor in bindViewHolder.
        Cursor cursor = (Cursor) getItem(position);
        int userPOI = Database.getInt(cursor, "ZUSER_POI"),
                poi = Database.getInt(cursor, "ZPOI_ID");
        // Accommodation rows come first: a row with a user POI or a POI id is code 144 even if it
        // also carries a transport type or a service id.
        if (userPOI > 0 || poi > 0)
            return 144;

        int serviceId = Database.getInt(cursor, "ZDS_ZSERVICEID");
        // Service ids are tested before activity ids, so a row that has both is shown as a
        // service.
        if (serviceId > 0) return 14165;

        int activityId = Database.getInt(cursor, "ZDS_ZACTIVITYID");
        if (activityId > 0) return 14145;

        String transportType = Database.getString(cursor, "ZDS_TRANSPORT_TYPE");
        // Any non-blank transport type makes a transport row. The comparisons ignore case, and an
        // unknown type such as "Bus" falls back to 41414. Only rows without a transport type can
        // be cruise stops, which need a positive ZDS_CRUISEID and a trip that is not a MyTrip.
        // MyTrip rows skip this and go on to the guide checks.
        if (!StringUtils.isBlank(transportType)) {
            if ("cruise_type".equalsIgnoreCase(transportType))
                return 14154;
            else if ("Plane".equalsIgnoreCase(transportType))
                return 44145;
            else if ("Private Flight".equalsIgnoreCase(transportType))
                return 44155;
            else if ("Transfer".equalsIgnoreCase(transportType))
                return 14155;
            else
                return 41414;
        } else if (cursor.getInt(cruiseIdColumn) > 0 && (trip == null || !TravelTypeChecker.isMyTrip(trip.travelType)))
            return 1415423;


        String guideId = Database.getString(cursor, "ZGUIDE_SKU"),
                travelType = Database.getString(cursor, "ZVOYAGE_ZTRAVELTYPE");

        // A SKU of "-1" is handled like a blank one and takes the no-guide branch.
        if (!StringUtils.isBlank(guideId) && !"-1".equalsIgnoreCase(guideId)) {
            int mainTrip = Database.getInt(cursor, "ZDS_ZMAINTRIP");
            // Main-trip rows branch on travel type. "organized_trip_2" always gives 14223231.
            // Under "organized_trip" and "default_new", ghost cities give 148. Otherwise
            // "organized_trip" and unknown types give 142232, while "default_new" gives 0. Rows
            // that are not the main trip give 148 for a ghost city and 148148 otherwise.
            if (mainTrip > 0)
                if ("organized_trip_2".equalsIgnoreCase(travelType))
                    return 14223231;
                else if ("organized_trip".equalsIgnoreCase(travelType))
                    if (GuideQueries.isGhostCity(guideId))
                        return 148;
                    else
                        return 142232;
                else if ("default_new".equalsIgnoreCase(travelType))
                    if (GuideQueries.isGhostCity(guideId))
                        return 148;
                    else
                        return 0;
                else
                    return 142232;
            else if (GuideQueries.isGhostCity(guideId))
                //Ghost city
                return 148;
            else
                return 148148;
        } else {
            int mainTrip = Database.getInt(cursor, "ZDS_ZMAINTRIP");
            // Without a guide SKU, main-trip rows give 14223231 for "organized_trip_2" and 14222
            // for any other type. All other rows give 142.
            if (mainTrip > 0)
                if ("organized_trip_2".equalsIgnoreCase(travelType))
                    return 14223231;
                else
                    return 14222;
            else
                return 142;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Passes the adapter's own cursor field. The row is selected inside bindViewHolder,
        // through getItemViewType.
        bindViewHolder(holder, cursor, position);
    }

    @Override
    public int getItemCount() {
        // Returns the cursor rows plus one for each extra row that applies: 10 cursor rows with
        // canCheckIn and isLocked true give 12 positions. getItemViewType tests the same five
        // conditions, and both places must change together or positions drift.
        int hasCheckIn = (trip != null && trip.canCheckIn()) ? 1 : 0;
        int hasSurvey = (trip != null && trip.isLocked) ? 1 : 0;
        int hasPosition = (trip != null && trip.isPinned && TravelTypeChecker.isMyTrip(trip.travelType)) ? 1 : 0;
        int hasBeforeDocs = (trip != null && trip.hasBeforeDocs) ? 1 : 0;
        int hasAfterDocs = (trip != null && trip.hasAfterDocs) ? 1 : 0;
        return super.getItemCount() + hasCheckIn + hasSurvey + hasPosition + hasBeforeDocs + hasAfterDocs;
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        // Column indexes are refreshed before the base class takes the new cursor, so they match
        // it by the time rows are bound again. A null cursor keeps the old indexes.
        loadColumns(cursor);
        return super.swapCursor(cursor);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor, int position) {
        // Binding is skipped after onDestroy or when there is no open cursor.
        if (released || cursor == null || cursor.isClosed()) return;

        Tracer trace = new Tracer();
        // The view type is recomputed here rather than taken from the holder. This also makes
        // getItemViewType call getItem for this position before any holder reads the cursor.
        int viewType = getItemViewType(position);

        // Casts must match the classes created in onCreateViewHolder for each code. The documents
        // rows only record which side of the plan they stand for, which their click reports. The
        // map row reads the first cursor row whatever its own position.
        if (viewType == 14165)
            ((OtherServiceViewHolder) holder).bind(cursor, dayFormat, timeFormat);
        else if (viewType == 14145)
            ((ActivityHolder) holder).bindCursor(cursor, dateFormat, shortTimeFormat, dateTimeFormat);
        else if (viewType == 143323) {
            ((DownloadHolder) holder).refresh();
        } else if (viewType == 1433236 || viewType == 1433237) {
            ((DocInfoHolder) holder).isBefore = (viewType == 1433236);
        } else if (viewType == 1410)
            ((SatisfactionSurveyHolder) holder).bind(holder.itemView.getContext(), cursor);
        else if (viewType == 144)
            ((AccommodationHolder) holder).bindCursor(cursor, viewType, dateFormat);
        else if (viewType == 14223231)
            ((TripHolder) holder).bindTrip(cursor, viewType);
        else if (viewType == 44145 || viewType == 44155)
            ((FlightHolder) holder).bindCursor(cursor, dayFormat, timeFormat);
        else if (viewType == 41414)
            ((TransportHolder) holder).bindCursor(cursor, dayFormat, timeFormat);
        else if (viewType == 14155)
            ((TransferHolder) holder).bindCursor(cursor, dateFormat);
        else if (viewType == 14154)
            ((CruiseHolder) holder).bindCursor(cursor);
        else if (viewType == 1433235) {
            // the map row stands above the rows and reads the first one
            if (cursor.moveToFirst())
                ((MacroMapHolder) holder).bindCursor(cursor);
        } else if (viewType == 1415423)
            ((CruiseStopHolder) holder).bindCursor(cursor, viewType, timeOnlyFormat, monthFormat);
        else
            ((ItemHolder) holder).bindCursor(cursor, viewType, dateFormat);
    }

    /**
     * Default row holder, used for every code without its own branch in onCreateViewHolder. It
     * shows a destination or day with its photo, title and dates, plus Guide, Map, My Trip and
     * hotel-booking buttons.
     */
    public final static class ItemHolder extends VoyageItemHolder {
        public final TextView titleText, dateText;
        public final View infoView, guideButton, myTripButton, mapButton;
        public final ImageViewWithCallBack photoView;
        public final TextView hotelIcon, bookHotelText;
        public final View bookHotelButton;

        private final TextView myTripText, guideText, mapText;
        private final View weatherButton;

        /**
         * Id of the hotel-booking ancillary shown on this row, or -1 when the button is hidden. A
         * tap on the row passes it to onClickBookableItem.
         */
        private int accoAncillaryId;

        private String geoPoint;


        /**
         * Read from ZDS_ZDAY and ZDS_ZDAYDESTINATION on each bind.
         */
        public int dayNumber;
        public int dayDestination;

        public String guideList;

        /**
         * Row dates after DateUtils.shiftByOffset. Both must be positive for the date line to
         * show.
         */
        public long startMillis, endMillis;
        public String guideName;
        /**
         * True when ZDS_ZSKPKG is non-blank. It keeps the Map button usable in the restricted
         * branch and enables Guide and Map in bindCursor even when downloads are off.
         */
        public boolean hasSkpkg;

        public ItemHolder(View view, BaseVoyageHolder.Listener listener) {
            super(view, listener);

            // Lets code that only holds the row view get back to this holder through getTag.
            view.setTag(this);

            titleText = (TextView) view.findViewById(R.id.titleNameTV);
            dateText = (TextView) view.findViewById(R.id.dateTV);

            photoView = (ImageViewWithCallBack) view.findViewById(R.id.photoIV);
            // When the photo fails to load, the bitmap is cleared and the default destination
            // background is shown, so the photo slot stays visible.
            photoView.setImageCallBack(new ImageCallback() {
                @Override
                public void onLoaded() {
                }

                @Override
                public boolean onFailed() {
                    photoView.setImageBitmap(null);
                    photoView.setVisibility(View.VISIBLE);
                    photoView.setBackgroundResource(R.drawable.default_destination_bkg);
                    return false;
                }
            });

            infoView = view.findViewById(R.id.infoTV);
            infoView.setOnClickListener(this);
            guideButton = view.findViewById(R.id.guideRL);
            guideButton.setOnClickListener(this);

            myTripButton = view.findViewById(R.id.myTripRL);
            myTripButton.setOnClickListener(this);
            mapButton = view.findViewById(R.id.mapRL);
            mapButton.setOnClickListener(this);
            // All action buttons start disabled or hidden. bindCursor and updateState then decide,
            // row by row, which ones appear and are enabled.
            guideButton.setEnabled(false);
            mapButton.setEnabled(false);
            myTripButton.setEnabled(true);
            guideButton.setVisibility(View.GONE);
            mapButton.setVisibility(View.GONE);
            myTripButton.setVisibility(View.GONE);

            view.findViewById(R.id.toolbar_travel).setOnClickListener(this);

            myTripText = (TextView) view.findViewById(R.id.myTripTV);
            myTripText.setText(ToastUtils.getMyTripLabel());

            guideText = (TextView) view.findViewById(R.id.guideTV);
            mapText = (TextView) view.findViewById(R.id.mapTV);

            hotelIcon = (TextView) view.findViewById(R.id.iconBookYourHotel);
            bookHotelButton = view.findViewById(R.id.bookYourHotelBtn);
            bookHotelButton.setOnClickListener(this);
            bookHotelButton.setVisibility(View.GONE);
            bookHotelText = (TextView) view.findViewById(R.id.bookYourHotelTv);

            weatherButton = view.findViewById(R.id.weatherBtnLL);
            // The weather button is optional in the layout, so every use of it is null-checked.
            if (weatherButton != null)
                weatherButton.setOnClickListener(this);
        }

        @Override
        public void bindCursor(Cursor cursor, int viewType, DateFormat format) {
            // bindRow runs before anything below reads rowId, tripType, guideSku, showDetails or
            // useRealEndDate, which are fields of the base holder.
            bindRow(cursor);

            // ZDS_GUIDE_SKU_LIST holds SKUs joined by "_#_", so "A_#_B" becomes {"A", "B"}. A
            // blank value sets guideSkus to null so a reused holder does not keep the previous
            // row's list.
            String guideSkuList = Database.getString(cursor, "ZDS_GUIDE_SKU_LIST");
            if (!StringUtils.isBlank(guideSkuList))
                guideSkus = guideSkuList.split("_#_");
            else
                guideSkus = null;

            // Rows without a positive rowId are hidden and binding stops there. The rest of the
            // holder keeps its state from the last row it showed.
            if (rowId <= 0) {
                itemView.setVisibility(View.GONE);
                return;
            } else
                itemView.setVisibility(View.VISIBLE);

            dayNumber = Database.getInt(cursor, "ZDS_ZDAY");
            dayDestination = Database.getInt(cursor, "ZDS_ZDAYDESTINATION");

            idm = Database.getInt(cursor, "ZDS_ZIDM");

            downloadStatus = Database.getInt(cursor, "ZDS_ZDOWNLOADSTATUS");

            // Demo trips get guide lists built from the row itself. With guideSku "X" and idm 7
            // the string is "X---###----1---###---7---###----1", which splits on "---###---" into
            // "X", "-1", "7" and "-1".
            if (TravelTypeChecker.isDemo(tripType)) {
                guideList = guideSku + "---###----1---###---" + idm + "---###----1";
                guideMapList = guideSku + "---###----1---###---" + idm + "---###----1";
            } else {
                guideList = Database.getString(cursor, "ZDS_GUIDE_LIST");
                guideMapList = Database.getString(cursor, "ZDS_GUIDE_MAP_LIST");
            }

            // bindGuides runs before the button logic below, which asks the base holder for
            // isDownloadable and isRestricted.
            super.bindGuides(guideSkus, viewType, idm, null, downloadStatus);


            startMillis = DateUtils.shiftByOffset(Database.getLong(cursor, "zdestinations_zstartdate"), true);

            // useRealEndDate picks REAL_END_DATE over the destination end date. Whichever is
            // chosen gets the same offset shift as the start.
            endMillis = useRealEndDate ? Database.getLong(cursor, "REAL_END_DATE") : Database.getLong(cursor, "ZDESTINATIONS_zenddate");
            endMillis = DateUtils.shiftByOffset(endMillis, true);

            Context context = itemView.getContext();
            hasSkpkg = !StringUtils.isBlank(Database.getString(cursor, "ZDS_ZSKPKG"));

            if (showDetails) {
                myTripText.setText(R.string.Details);
            } else
                myTripText.setText(ToastUtils.getMyTripLabel());

            guideText.setText(R.string.Guide);
            mapText.setText(R.string.Map);

            infoView.setVisibility(View.GONE);

            // Handle show/hide my trip button:
            if (startMillis > 0 && endMillis > 0) {
                // This first choice only stands when the else branch below runs. The main branch
                // always makes the button visible.
                myTripButton.setVisibility(View.VISIBLE);
            } else {
                myTripButton.setVisibility(View.INVISIBLE);
            }

            String rawVisitInfo = Database.getString(cursor, "ZDEST_ZVISITS");
            // The info icon appears only in summary mode, and only when the row has visit JSON.
            if (!showDetails && !StringUtils.isBlank(rawVisitInfo)) {
                infoView.setVisibility(View.VISIBLE);
            }
            // In demo trips the My Trip button follows the download state. In other trips it stays
            // enabled.
            boolean showMyTripButton = TravelTypeChecker.isDemo(tripType);


            if (weatherButton != null)
                weatherButton.setVisibility(View.GONE);

            guideName = Database.getString(cursor, "ZDS_GUIDENAME");
            // isNoGuideSelected counts only for demo trips and "default_new" trips.
            boolean isNoGuideSelected = GuideQueries.isNoGuideSelected(guideName) && (TravelTypeChecker.isDemo(tripType) || ("default_new".equalsIgnoreCase(tripType)));
            // && binds tighter than ||, so this reads: (not restricted and a guide chosen) or
            // (view type other than 142, 148 and 14222). A restricted row with code 148148 still
            // takes this branch, while a restricted row with code 142 goes to the else branch.
            if (!isRestricted() && !isNoGuideSelected || viewType != 142 && viewType != 148 && viewType != 14222) {
                myTripButton.setVisibility(View.VISIBLE);
                guideButton.setVisibility(View.VISIBLE);
                mapButton.setVisibility(View.VISIBLE);
                myTripButton.setEnabled(true);

                // Handle download states for buttons:
                if (isDownloadable() || hasSkpkg) { // Download is currently possible:
                    // A non-blank ZDS_ZSKPKG enables Guide and Map even when the download state
                    // alone would disable them.
                    guideButton.setEnabled(true);
                    mapButton.setEnabled(true);
                    if (showMyTripButton) {
                        myTripButton.setEnabled(true);
                    }
                } else { // Downloads are currently disabled:
                    guideButton.setEnabled(false);
                    mapButton.setEnabled(false);
                    if (showMyTripButton) {
                        myTripButton.setEnabled(false);
                    }
                }
            } else {
                // INVISIBLE keeps the button's space in the toolbar while GONE removes it. The
                // choice depends on whether geoPoint is blank.
                guideButton.setVisibility(StringUtils.isBlank(geoPoint) ? View.INVISIBLE : View.GONE);
                if (hasSkpkg) {
                    mapButton.setVisibility(View.VISIBLE);
                    mapButton.setEnabled(true);
                } else
                    mapButton.setVisibility(View.INVISIBLE);
                myTripButton.setEnabled(true);
            }

            boolean isMyTrip = TravelTypeChecker.isMyTrip(tripType);
            // The booking button, its icon and accoAncillaryId are reset on every bind, so a
            // reused holder never shows another row's offer.
            bookHotelButton.setVisibility(View.GONE);
            hotelIcon.setText("\u1009");
            accoAncillaryId = -1;
            // The offer appears only when the row flags a bookable accommodation, the trip is not
            // a MyTrip, and an ancillary can be read from ZANCIDA.
            if (Database.getInt(cursor, "ZHAS_BOOK_ACCO") == 1 && !isMyTrip) {
                AncillaryItem ancillary = AncillaryInfo.readAncillaryFromColumn("ZANCIDA", cursor, itemView.getContext());
                if (ancillary != null) {
                    accoAncillaryId = ancillary.id;
                    bookHotelButton.setVisibility(View.VISIBLE);
                    bookHotelText.setText(ancillary.name);
                    hotelIcon.setText(ancillary.symbol);
                }
            }

            // ZFIRSTVISITINFO is split on "---###---". Field 1 names the city image, field 2 is
            // parsed as an integer for FormatLocales.localizedName, and field 3 is an optional
            // file name. At least four fields are needed whenever field 1 is non-blank and used. A
            // null column becomes "", which splits into one empty field and so counts as no city
            // image.
            String metaData = StringUtils.nullToEmpty(Database.getString(cursor, "ZFIRSTVISITINFO"));
            String[] data = metaData.split("---###---");
            FileStorage fileStorage = FileStorage.getInstance(context);

            // Covers guide rows that are not ghost cities and not codes 142, 148 or 14222. In
            // details mode with a city image, the picture comes from the guide cache. Otherwise
            // the row's own picture is loaded from the photo cache, and the photo is cleared when
            // there is none.
            if (viewType != 142 && viewType != 148 && viewType != 14222 && !GuideQueries.isGhostCity(guideSku)) {
                if (showDetails && data.length > 1 && !StringUtils.isBlank(data[1])) {
                    String fileName = data[3];
                    // A blank field 3 falls back to a localized name built from fields 2 and 1.
                    // Field 2 must then parse as an integer, or Integer.valueOf throws
                    // NumberFormatException.
                    if (StringUtils.isBlank(fileName))
                        fileName = FormatLocales.localizedName(Integer.valueOf(data[2]), data[1]);

                    // The cache key depends only on the file name, so identical names share one
                    // cached image.
                    String cacheKey = FileUtils.getFileName(fileName);
                    ImageLoader.loadCachedImage(cacheKey, fileName, photoView, fileStorage.getGuideCacheDir());
                } else {
                    String photoName = Database.getString(cursor, "ZDS_ZPICTUREURI");
                    if (!StringUtils.isBlank(photoName)) {
                        String cacheKey = FileUtils.getFileName(photoName);
                        ImageLoader.loadCachedImage(cacheKey, photoName, photoView, fileStorage.getPhotoCacheDir());
                    } else
                        ImageLoader.clearImage(photoView);
                }

                // Details mode titles the row with the day label for dayDestination. Summary mode
                // prefers ZDS_ZNAME and falls back to the guide name.
                if (showDetails)
                    titleText.setText(DestinationQueries.getDayLabel(data, dayDestination, titleText.getContext()));
                else {
                    String dsName = Database.getString(cursor, "ZDS_ZNAME"),
                            name = StringUtils.firstNonBlank(dsName, guideName);

                    titleText.setText(name);
                }
            } else {
                // Covers ghost cities and codes 142, 148 and 14222. The row picture wins when
                // there is no city image, or in summary mode when idm is above 0. Next comes the
                // city image, then the picture named in field 3 of findPictureGuide's result. The
                // photo is cleared when none of these applies.
                photoView.setVisibility(View.VISIBLE);

                boolean hasCityImage = (data.length > 1 && !StringUtils.isBlank(data[1]));
                String photoName = Database.getString(cursor, "ZDS_ZPICTUREURI");
                if (!StringUtils.isBlank(photoName) && (!hasCityImage || (!showDetails && idm > 0))) {
                    String cacheKey = FileUtils.getFileName(photoName);
                    ImageLoader.loadCachedImage(cacheKey, photoName, photoView, fileStorage.getPhotoCacheDir());
                } else if (hasCityImage) {
                    String fileName = data[3];
                    if (StringUtils.isBlank(fileName))
                        fileName = FormatLocales.localizedName(Integer.valueOf(data[2]), data[1]);

                    String cacheKey = FileUtils.getFileName(fileName);
                    ImageLoader.loadCachedImage(cacheKey, fileName, photoView, fileStorage.getGuideCacheDir());
                } else {
                    String[] guideData = findPictureGuide();
                    if (!StringUtils.isEmpty(guideData)) {
                        photoName = guideData[3];
                        String cacheKey = FileUtils.getFileName(photoName);
                        ImageLoader.loadCachedImage(cacheKey, photoName, photoView, fileStorage.getPhotoCacheDir());
                    } else
                        ImageLoader.clearImage(photoView);
                }

                if (showDetails)
                    titleText.setText(DestinationQueries.getDayLabel(data, dayDestination, titleText.getContext()));
                else {
                    // The summary title here comes from ZDS_ZNAME2, and null shows as empty text.
                    String name = StringUtils.nullToEmpty(cursor.getString(cursor.getColumnIndex("ZDS_ZNAME2")));
                    titleText.setText(name);
                }
            }

            // MyTrip titles use the Title1 style and all other trips use Title0.
            titleText.setTypeface(FontUtils.getTypeface((isMyTrip ? R.style.Title1 : R.style.Title0), context));

            // The date range shows only when both shifted dates are positive. Otherwise the date
            // line is removed from the layout.
            if (startMillis > 0 && endMillis > 0) {
                setDateRange(startMillis, endMillis, format, dateText);
                dateText.setVisibility(View.VISIBLE);
            } else {
                dateText.setVisibility(View.GONE);
            }
        }

        /**
         * Re-applies the button state after the base holder has handled the Intent. It uses the
         * same branch condition as bindCursor and the view type the holder is bound with. In the
         * first branch, only isDownloadable decides whether Guide and Map are enabled; hasSkpkg
         * plays no part here.
         */
        @Override
        public void updateState(Intent intent) {
            super.updateState(intent);

            int viewType = getItemViewType();

            boolean isNoGuideSelected = GuideQueries.isNoGuideSelected(guideName) && (TravelTypeChecker.isDemo(tripType) || ("default_new".equalsIgnoreCase(tripType)));
            if (!isRestricted() && !isNoGuideSelected || viewType != 142 && viewType != 148 && viewType != 14222) {
                guideButton.setVisibility(View.VISIBLE);
                mapButton.setVisibility(View.VISIBLE);
                myTripButton.setEnabled(true);
                if (isDownloadable()) {
                    guideButton.setEnabled(true);
                    mapButton.setEnabled(true);
                    if (TravelTypeChecker.isDemo(tripType))
                        myTripButton.setEnabled(true);
                } else {
                    guideButton.setEnabled(false);
                    mapButton.setEnabled(false);
                    if (TravelTypeChecker.isDemo(tripType))
                        myTripButton.setEnabled(false);
                }
            } else {
                guideButton.setVisibility(StringUtils.isBlank(geoPoint) ? View.INVISIBLE : View.GONE);
                if (hasSkpkg) {
                    mapButton.setVisibility(View.VISIBLE);
                    mapButton.setEnabled(true);
                } else
                    mapButton.setVisibility(View.INVISIBLE);
                myTripButton.setEnabled(true);
            }
        }

        @Override
        public void onClick(View view) {
            // The weather button is handled and debounced here. Every other click goes to the base
            // holder's handler.
            if (view.getId() == R.id.weatherBtnLL) {
                ViewUtils.debounceClick(view);
                listener.onWeatherClick(new org.mapsforge.a.a.a_2(geoPoint));
                return;
            }

            super.onClick(view);
        }

        @Override
        public void onHolderClick(View view) {
            // A tap on the whole row passes accoAncillaryId, which stays -1 unless a hotel-booking
            // offer was bound.
            listener.onClickBookableItem(view, this, accoAncillaryId);
        }
    }


    //Cruise Stop ViewHolder
    public final static class CruiseStopHolder extends VoyageItemHolder {
        public final TextView titleText, dateText;
        public final ImageViewWithCallBack photoView;
        public View guideButton, myTripButton, mapButton, toolbarView;

        public TextView depTimeTitleText, depTimeText, arrTimeTitleText, arrTimeText;
        private final TextView guideText, mapText;

        /**
         * Row identity fields read on each bind and kept public on the holder.
         */
        public int itemId, voyageIdm, day, dayDestination;
        public boolean isMainTrip, isDefaultNew, hasSkpkg;
        /**
         * travelType drives the demo checks in bindCursor and updateState, and guideSkuCode drives
         * the guide and ghost-city checks.
         */
        public String travelType, guideSkuCode;

        public CruiseStopHolder(View view, BaseVoyageHolder.Listener listener) {
            super(view, listener);

            view.setOnClickListener(this);

            view.setTag(this);

            depTimeTitleText = (TextView) view.findViewById(R.id.depTimeTitleTV);
            depTimeText = (TextView) view.findViewById(R.id.depTimeTV);
            arrTimeTitleText = (TextView) view.findViewById(R.id.arrTimeTitleTV);
            arrTimeText = (TextView) view.findViewById(R.id.arrTimeTV);

            titleText = (TextView) view.findViewById(R.id.titleNameTV);
            dateText = (TextView) view.findViewById(R.id.dateTV);

            photoView = (ImageViewWithCallBack) view.findViewById(R.id.photoIV);
            photoView.setImageCallBack(new ImageCallback() {
                @Override
                public void onLoaded() {
                }

                @Override
                public boolean onFailed() {

                    photoView.setImageBitmap(null);
                    photoView.setVisibility(View.VISIBLE);
                    photoView.setBackgroundResource(R.drawable.default_destination_bkg);
                    return false;
                }
            });
            view.setOnClickListener(this);

            guideButton = view.findViewById(R.id.guideRL);
            guideButton.setOnClickListener(this);
            myTripButton = view.findViewById(R.id.myTripRL);
            myTripButton.setOnClickListener(this);
            mapButton = view.findViewById(R.id.mapRL);
            mapButton.setOnClickListener(this);
            guideButton.setEnabled(false);
            mapButton.setEnabled(false);
            myTripButton.setEnabled(true);
            guideButton.setVisibility(View.GONE);
            mapButton.setVisibility(View.GONE);
            myTripButton.setVisibility(View.GONE);

            guideText = (TextView) view.findViewById(R.id.guideTV);
            mapText = (TextView) view.findViewById(R.id.mapTV);

            toolbarView = view.findViewById(R.id.toolbar_travel);
        }

        /**
         * Binds one cruise port stop: photo, title, cruise day number, and departure and arrival
         * times. Unlike ItemHolder, the row is hidden or shown by its _id column rather than
         * rowId. Demo trips get a map list built from the row's SKU and idm in the same
         * "---###---" layout as ItemHolder, with "-1" in the other fields.
         */
        public void bindCursor(Cursor cursor, int viewType, SimpleDateFormat timeOnlyFormat, DateFormat monthFormat) {
            bindRow(cursor);

            String guideSkuList = Database.getString(cursor, "ZDS_GUIDE_SKU_LIST");
            if (!StringUtils.isBlank(guideSkuList))
                guideSkus = guideSkuList.split("_#_");
            else
                guideSkus = null;

            itemId = Database.getInt(cursor, "_id");
            // Rows without a positive _id are hidden and left otherwise unbound.
            if (itemId <= 0) {
                itemView.setVisibility(View.GONE);
                return;
            } else
                itemView.setVisibility(View.VISIBLE);

            guideSkuCode = Database.getString(cursor, "ZGUIDE_SKU");

            voyageIdm = Database.getInt(cursor, "ZVOYAGE_ZIDMTRIP");
            day = Database.getInt(cursor, "ZDS_ZDAY");
            dayDestination = Database.getInt(cursor, "ZDS_ZDAYDESTINATION");
            travelType = Database.getString(cursor, "ZVOYAGE_ZTRAVELTYPE");
            idm = Database.getInt(cursor, "ZDS_ZIDM");

            downloadStatus = Database.getInt(cursor, "ZDS_ZDOWNLOADSTATUS");

            //Check if it is a demo active
            if (TravelTypeChecker.isDemo(travelType))
                guideMapList = guideSkuCode + "---###----1---###---" + idm + "---###----1";
            else
                guideMapList = Database.getString(cursor, "ZDS_GUIDE_MAP_LIST");

            isDefaultNew = "default_new".equalsIgnoreCase(travelType);

            String rawCityInfo = StringUtils.nullToEmpty(Database.getString(cursor, "ZFIRSTVISITINFO"));
            super.bindGuides(guideSkus, viewType, idm, null, downloadStatus);


            long startMillis = Database.getLong(cursor, "zdestinations_zstartdate");
            startMillis = DateUtils.shiftByOffset(startMillis, true);

            DateUtils.shiftByOffset(isDefaultNew ? Database.getLong(cursor, "REAL_END_DATE") : Database.getLong(cursor, "ZDESTINATIONS_zenddate"), true);

            Context context = itemView.getContext();

            // A "default_new" trip never counts as the main trip here, even with ZDS_ZMAINTRIP
            // set. Its rows therefore always take the plain-name and row-picture paths.
            isMainTrip = Database.getInt(cursor, "ZDS_ZMAINTRIP") > 0 && !isDefaultNew;
            hasSkpkg = !StringUtils.isBlank(Database.getString(cursor, "ZDS_ZSKPKG"));
            guideText.setText(R.string.Guide);
            mapText.setText(R.string.Map);

            // Decides whether the toolbar is shown. It becomes true when there is a city image or
            // a visit, when Guide and Map are shown, or when a map package exists. It stays false
            // only when all three are missing.
            boolean showHeader;

            String[] data = rawCityInfo.split("---###---");
            boolean hasCityImage = (data.length > 1 && !StringUtils.isBlank(data[1]));

            // My Trip needs either a city image or ZHASVISIT above 0, and keeps its space when
            // hidden.
            if (!hasCityImage && Database.getInt(cursor, "ZHASVISIT") <= 0) {
                myTripButton.setVisibility(View.INVISIBLE);
                showHeader = false;
            } else {
                myTripButton.setVisibility(View.VISIBLE);
                showHeader = true;
            }

            // A real, non-ghost SKU shows Guide and Map, enables them through the download state
            // or a map package, and forces the toolbar on.
            if (!StringUtils.isBlank(guideSkuCode) && !GuideQueries.isGhostCity(guideSkuCode) && viewType != 14222) {
                guideButton.setVisibility(View.VISIBLE);
                mapButton.setVisibility(View.VISIBLE);

                // Handle download states for buttons:
                if (isDownloadable() || hasSkpkg) { // Download is currently possible:
                    guideButton.setEnabled(true);
                    mapButton.setEnabled(true);
                    if (TravelTypeChecker.isDemo(travelType)) {
                        myTripButton.setEnabled(true);
                    }
                } else { // Downloads are currently disabled:
                    guideButton.setEnabled(false);
                    mapButton.setEnabled(false);
                    if (TravelTypeChecker.isDemo(travelType)) {
                        myTripButton.setEnabled(false);
                    }
                }
                showHeader = true;
            } else {
                // Without a usable guide, only the Map button can appear, and only with a map
                // package. In that case it also forces the toolbar on.
                guideButton.setVisibility(View.INVISIBLE);

                if (!hasSkpkg)
                    mapButton.setVisibility(View.INVISIBLE);
                else {
                    mapButton.setVisibility(View.VISIBLE);
                    mapButton.setEnabled(true);
                    showHeader = true;
                }
            }
            toolbarView.setVisibility(showHeader ? View.VISIBLE : View.GONE);

            String guideName = Database.getString(cursor, "ZDS_GUIDENAME");

            FileStorage fileStorage = FileStorage.getInstance(context);
            if (viewType != 142 && viewType != 148 && viewType != 14222 && !GuideQueries.isGhostCity(guideSkuCode)) {
                // Main-trip rows with a city image use field 1 itself as the cache key, and a
                // localized name from fields 2 and 1 as the file, read from the guide cache.
                if (isMainTrip && data.length > 1 && !StringUtils.isBlank(data[1])) {
                    ImageLoader.loadCachedImage(data[1], FormatLocales.localizedName(Integer.valueOf(data[2]), data[1]), photoView,
                            FileStorage.getInstance(context).getGuideCacheDir());
                } else {
                    String photoName = Database.getString(cursor, "ZDS_ZPICTUREURI");
                    if (!StringUtils.isBlank(photoName)) {
                        String cacheKey = FileUtils.getFileName(photoName);
                        ImageLoader.loadCachedImage(cacheKey, photoName, photoView, fileStorage.getPhotoCacheDir());
                    } else
                        ImageLoader.clearImage(photoView);
                }

                if (isMainTrip) {
                    titleText.setText(DestinationQueries.getDayLabel(data, dayDestination, titleText.getContext()));
                } else {
                    // The title takes the first non-blank of ZDS_ZNAME2, ZDS_ZNAME and the guide
                    // name.
                    String name = Database.getString(cursor, "ZDS_ZNAME2");
                    if (!StringUtils.isBlank(name))
                        titleText.setText(name);
                    else if (StringUtils.isBlank(Database.getString(cursor, "ZDS_ZNAME")))
                        titleText.setText(guideName);
                    else
                        titleText.setText(Database.getString(cursor, "ZDS_ZNAME"));
                }
            } else {
                photoView.setVisibility(View.VISIBLE);

                String photoName = Database.getString(cursor, "ZDS_ZPICTUREURI");

                // Same picture order as ItemHolder's ghost-city branch, with isMainTrip in place
                // of showDetails.
                if (!StringUtils.isBlank(photoName) && (!hasCityImage || (!isMainTrip && idm > 0))) {
                    String cacheKey = FileUtils.getFileName(photoName);
                    ImageLoader.loadCachedImage(cacheKey, photoName, photoView, fileStorage.getPhotoCacheDir());
                } else if (hasCityImage) {
                    String fileName = data[3];
                    if (StringUtils.isBlank(fileName))
                        fileName = FormatLocales.localizedName(Integer.valueOf(data[2]), data[1]);

                    String cacheKey = FileUtils.getFileName(fileName);
                    ImageLoader.loadCachedImage(cacheKey, fileName, photoView, fileStorage.getGuideCacheDir());
                } else {
                    String[] guideData = findPictureGuide();
                    if (!StringUtils.isEmpty(guideData)) {
                        photoName = guideData[3];
                        String cacheKey = FileUtils.getFileName(photoName);
                        ImageLoader.loadCachedImage(cacheKey, photoName, photoView, fileStorage.getPhotoCacheDir());
                    } else
                        ImageLoader.clearImage(photoView);
                }

                if (isMainTrip) {
                    titleText.setText(DestinationQueries.getDayLabel(data, dayDestination, titleText.getContext()));
                } else {
                    String name = Database.getString(cursor, "ZDS_ZNAME2");
                    titleText.setText(name);
                }
            }

            //Get day number for cruise timeline
            int dayNumber = DestinationQueries.getCruiseDayNumber(cursor, startMillis);
            // A positive cruise day number shows as the localized Day label, a space and the
            // number, all upper-cased. Zero or less removes the date line.
            if (dayNumber > 0) {
                dateText.setText(Strings.format(context, "%s %d", context.getString(R.string.Day), Integer.valueOf(dayNumber)).toUpperCase());
                dateText.setVisibility(View.VISIBLE);
            } else {
                dateText.setVisibility(View.GONE);
            }

            // Departure and arrival are stored as text and shown through
            // DateFormatUtils.setTimeText with the time-only and month formats. A blank value
            // hides both the caption and the value.
            String depTimeStr = Database.getString(cursor, "ZDS_STARTTIME"),
                    arrTimeStr = Database.getString(cursor, "ZDS_ENDTIME");
            if (!StringUtils.isBlank(depTimeStr)) {
                depTimeTitleText.setVisibility(View.VISIBLE);
                depTimeText.setVisibility(View.VISIBLE);
                DateFormatUtils.setTimeText(depTimeStr, timeOnlyFormat, monthFormat, depTimeText);
            } else {
                depTimeTitleText.setVisibility(View.GONE);
                depTimeText.setVisibility(View.GONE);
            }

            if (!StringUtils.isBlank(arrTimeStr)) {
                arrTimeTitleText.setVisibility(View.VISIBLE);
                arrTimeText.setVisibility(View.VISIBLE);
                DateFormatUtils.setTimeText(arrTimeStr, timeOnlyFormat, monthFormat, arrTimeText);
            } else {
                arrTimeTitleText.setVisibility(View.GONE);
                arrTimeText.setVisibility(View.GONE);
            }
        }

        /**
         * Refreshes the enabled state after the base holder handles the Intent. The guide test
         * here calls isNoGuideSelected on the SKU rather than the guide name. The first branch
         * changes only enabled flags, not visibility.
         */
        @Override
        public void updateState(Intent intent) {
            super.updateState(intent);

            int viewType = getItemViewType();

            if (!GuideQueries.isNoGuideSelected(guideSkuCode) && viewType != 14222) {
                myTripButton.setEnabled(true);
                if (isDownloadable()) {
                    guideButton.setEnabled(true);
                    mapButton.setEnabled(true);
                    if (TravelTypeChecker.isDemo(travelType)) {
                        myTripButton.setEnabled(true);
                    }
                } else {
                    guideButton.setEnabled(false);
                    mapButton.setEnabled(false);
                    if (TravelTypeChecker.isDemo(travelType)) {
                        myTripButton.setEnabled(false);
                    }
                }
            } else {
                guideButton.setVisibility(View.INVISIBLE);
                if (hasSkpkg) {
                    mapButton.setVisibility(View.VISIBLE);
                    mapButton.setEnabled(true);
                } else
                    mapButton.setVisibility(View.INVISIBLE);

                myTripButton.setEnabled(true);
            }
        }

        @Override
        public void onHolderClick(View view) {
            // Taps are debounced and reported through onClickItem together with the holder.
            ViewUtils.debounceClick(view);
            listener.onClickItem(view, this);
        }

        @Override
        public boolean isExpanded() {
            // Cruise stops always report themselves as expanded.
            return true;
        }
    }


    /**
     * Static holder for accommodation rows (code 144). It shows the name, dates and address, an
     * optional provider logo and a transport-options strip, and a map-route button while the stay
     * is near or under way.
     */
    static final class AccommodationHolder extends BaseVoyageHolder<OnItemActionListener> {
        private final TextView nameText;
        private final TextView dateText;
        private final TextView iconText;
        private final TextView addressText;
        private final View mapRouteButton;
        private final TransportOptionsHolder transportOptions;
        private final ImageViewWithCallBack logoView;

        /**
         * Passed through to TransportOptionsHolder.bind to format price ranges.
         */
        private final Currency hotelPrefs, hotelPrefs2;
        private final NumberFormat numberFormat;

        /**
         * Identity fields captured on bind and handed to onAccommodationAction on click.
         */
        private int userPoi, poiId;
        int accommodationIdm;
        private int voyageIdm, day, id;
        boolean isMainTrip;
        private String tripType;

        public AccommodationHolder(View itemView, OnItemActionListener clickListener,
                                   Currency hotelPrefs, Currency hotelPrefs2, NumberFormat numberFormat) {
            super(itemView, clickListener);

            itemView.setOnClickListener(this);
            nameText = (TextView) itemView.findViewById(R.id.nameTV);
            dateText = (TextView) itemView.findViewById(R.id.dateTV);
            iconText = (TextView) itemView.findViewById(R.id.iconSubject1ITV);
            iconText.setText(ToastUtils.translateKey("accommodation"));
            addressText = (TextView) itemView.findViewById(R.id.addressTV);

            // The options strip gets its own click listener, built from this holder and the
            // adapter's listener.
            transportOptions = new TransportOptionsHolder(itemView.findViewById(R.id.transportOptionLL), new AccommodationOptionClickListener(this, clickListener));
            mapRouteButton = itemView.findViewById(R.id.mapRouteBtn);
            this.hotelPrefs = hotelPrefs;
            this.hotelPrefs2 = hotelPrefs2;
            this.numberFormat = numberFormat;

            logoView = (ImageViewWithCallBack) itemView.findViewById(R.id.headerAccommodationLogoIV);
            // The logo appears only after it has loaded and collapses on failure, so a missing
            // logo leaves no gap.
            logoView.setImageCallBack(new ImageCallback() {
                @Override
                public void onLoaded() {
                    logoView.setVisibility(View.VISIBLE);
                }

                @Override
                public boolean onFailed() {
                    logoView.setVisibility(View.GONE);
                    return false;
                }
            });
        }


        @Override
        public void bindCursor(Cursor cursor, int viewType, DateFormat dateFormat) {
            // Binds one accommodation row. Dates, names and the address come straight from
            // columns. ZACCOMMODATION_ZUTCOFFSET supplies the check-out time, its UTC offset, the
            // coordinates and the logo name.
            tripType = Database.getString(cursor, "ZVOYAGE_ZTRAVELTYPE");
            // A one-element array holding the ZGUIDE_SKU value, used for bindGuides and for the
            // click payload.
            guideSkus = new String[]{Database.getString(cursor, "ZGUIDE_SKU")};

            id = Database.getInt(cursor, "_id");
            voyageIdm = Database.getInt(cursor, "ZVOYAGE_ZIDMTRIP");
            day = Database.getInt(cursor, "ZDS_ZDAY");
            isMainTrip = Database.getInt(cursor, "ZDS_ZMAINTRIP") > 0;

            idm = Database.getInt(cursor, "ZDS_ZIDM");

            downloadStatus = Database.getInt(cursor, "ZDS_ZDOWNLOADSTATUS");

            userPoi = Database.getInt(cursor, "ZUSER_POI");
            poiId = Database.getInt(cursor, "ZPOI_ID");

            super.bindGuides(guideSkus, viewType, Database.getInt(cursor, "ZDS_ZIDM"), null, downloadStatus);

            long startMillis = DateUtils.shiftByOffset(Database.getLong(cursor, "zdestinations_zstartdate"), true);
            long endMillis = DateUtils.shiftByOffset(Database.getLong(cursor, "ZDESTINATIONS_zenddate"), true);

            // A range shows only when start and end are positive and different. Equal dates, or a
            // start without an end, show the single start date. When the start is not positive,
            // the date text is left unchanged.
            if (startMillis > 0 && endMillis > 0 && startMillis != endMillis)
                setDateRange(startMillis, endMillis, dateFormat, dateText);
            else if (startMillis > 0)
                dateText.setText(formatDate(startMillis, dateFormat));

            String dsName2 = Database.getString(cursor, "ZDS_ZNAME2");

            // ZDS_ZNAME2 is set first and then replaced by ZDS_ZNAME whenever that is non-blank.
            nameText.setText(dsName2);

            String dsName = Database.getString(cursor, "ZDS_ZNAME");
            if (StringUtils.isBlank(dsName))
                nameText.setText(dsName2);
            else
                nameText.setText(dsName);

            // null when the accommodation's place is not among the phone's places
            String address = StringUtils.nullToEmpty(Database.getString(cursor, "ZACCOMMODATION_ADDRESS")).trim();
            ViewUtils.setTextOrHide(addressText, address);

            // The time-zone-adjusted start column is preferred. Values below 1 fall back to the
            // shifted start date.
            long depTime = Database.getLong(cursor, "ZDEST_zstartdate_tzr");
            depTime = (depTime < 1) ? startMillis : depTime;

            // secondsUntil's result divided by 3600, so 90 minutes ahead gives 1.5. The value
            // turns negative once the stay has begun.
            double leftHours = EventIntentService.secondsUntil(depTime) / 60.0 / 60.0;

            // Starts from the shifted end date. Its hour, minute and zone may then be replaced
            // from the offset data.
            Calendar endTimeCal = Calendar.getInstance();
            endTimeCal.setTimeInMillis(endMillis);
            Double lat = null;
            Double lng = null;


            String utcOffset = Database.getString(cursor, "ZACCOMMODATION_ZUTCOFFSET");
            String logoName = "";
            try {
                if (!StringUtils.isBlank(utcOffset)) {
                    // Expects five fields split on "---###---": check-out time, UTC offset in
                    // hours, latitude, longitude and logo name. Any other count leaves the end
                    // time, the coordinates and the logo untouched.
                    String[] offsetData = utcOffset.split("---###---");

                    Calendar tempCal = Calendar.getInstance();

                    if (offsetData.length == 5) {
                        if (!StringUtils.isBlank(offsetData[0])) {
                            // Only the hour and minute of the parsed time are copied onto the end
                            // date, so the day still comes from ZDESTINATIONS_zenddate.
                            tempCal.setTime(DateFormats.timeFormat().parse(offsetData[0]));

                            endTimeCal.set(Calendar.HOUR_OF_DAY, tempCal.get(Calendar.HOUR_OF_DAY));
                            endTimeCal.set(Calendar.MINUTE, tempCal.get(Calendar.MINUTE));

                            if (!StringUtils.isBlank(offsetData[1])) {
                                // The offset is truncated to whole hours and built into a zone id:
                                // "2.5" gives "GMT+2", "-5" gives "GMT-5" and "0" gives "GMT0".
                                int offset = (int) Double.parseDouble(offsetData[1]);
                                endTimeCal.setTimeZone(TimeZone.getTimeZone("GMT" + (offset > 0 ? "+" : "") + offset));
                            }
                        }

                        // Coordinates are taken only when both values are non-blank.
                        if (!StringUtils.isBlank(offsetData[2]) && !StringUtils.isBlank(offsetData[3])) {
                            lat = Double.parseDouble(offsetData[2]);
                            lng = Double.parseDouble(offsetData[3]);
                        }

                        logoName = StringUtils.nullToEmpty(offsetData[4]);
                    }
                }
            } catch (ParseException e) {
                // A time that fails to parse is logged. Nothing read before the failure is undone,
                // and the logo name stays empty.
                ErrorLogger.log(e, false);
            }

            if (!StringUtils.isBlank(logoName)) {
                // The cache key uses the lower-cased name, so "LogoA" gives
                // "picture_acco_logo_img_logoa.png". The URL comes from FormatLocales.resolveUrl.
                String cacheKey = "picture_acco_logo_img_" + logoName.toLowerCase() + ".png";
                String url = FormatLocales.resolveUrl(logoName);
                ImageViewWithCallBack view = logoView;
                ImageLoader.loadCachedImage(cacheKey, url, view, FileStorage.getInstance(view.getContext()).getPhotoCacheDir());
            } else
                logoView.setVisibility(View.GONE);

            // Read back after the zone change, so the hour and minute set above are resolved in
            // the offset zone when one was given.
            long endTime = endTimeCal.getTimeInMillis();
            double leftEndHours = EventIntentService.secondsUntil(endTime) / 60.0 / 60.0;

            // Coordinates count only when both were parsed and CoordinateUtils.isValidCoordinate
            // accepts them.
            boolean hasGPS = (lat != null && lng != null) ? CoordinateUtils.isValidCoordinate(lat, lng) : false;
            // Route help shows when the stay starts within the next 24 hours, or has started and
            // not yet ended. leftHours 5 shows it, leftHours -3 with leftEndHours 20 shows it, and
            // leftHours 30 hides it. The options strip follows the same decision.
            if (hasGPS && ((leftHours > 0 && leftHours <= 24) || (leftHours < 0 && leftEndHours > 0))) {
                bindDirectLink(true, cursor);
                mapRouteButton.setVisibility(View.VISIBLE);
            } else {
                bindDirectLink(false, cursor);
                mapRouteButton.setVisibility(View.GONE);
            }
        }

        /**
         * Fills the options strip from ZANCIDIRECTOACC. showOffset false, or a blank link, hides
         * the strip. accommodationIdm is updated only when a link exists; otherwise it keeps its
         * previous value.
         */
        private void bindDirectLink(boolean showOffset, Cursor cursor) {
            String acoDirectLink = Database.getString(cursor, "ZANCIDIRECTOACC");
            transportOptions.bind(acoDirectLink, hotelPrefs, hotelPrefs2, numberFormat, true, showOffset);

            if (!StringUtils.isBlank(acoDirectLink))
                accommodationIdm = Database.getInt(cursor, "ZDESTINATIONS_ZIDMTRIPACCOMMODATION");
        }

        @Override
        public void onHolderClick(View view) {
            ViewUtils.debounceClick(view);
            // The guide argument is "ghost_city" for code-144 rows without SKUs, and the first SKU
            // otherwise. The row's _id goes in as the index argument.
            listener.onAccommodationAction(userPoi, poiId, idm, voyageIdm, day, isMainTrip, id, getItemViewType() == 144 && StringUtils.isEmpty(guideSkus) ? "ghost_city" : guideSkus[0], tripType);
        }
    }

    /**
     * Inner holder for cruise rows (code 14154) that reads the adapter's visitsCache, formats and
     * listener directly. It shows the ship name, a photo, the route, the dates, a route map image
     * and an excursions button.
     */
    final class CruiseHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final View mapItemView;
        private final View excursionsButton;
        private final View shipDetailLayout;
        private final View bookingDetailsLayout;
        private final View depArrTimeLayout;
        private final TextView departureArrivalText;
        private final TextView cruiseNameText;

        private final TextView excursionIconText;
        private final TextView bookHotelText;


        public final ImageViewWithCallBack photoView;
        private final ImageViewWithCallBack airportPhotoView;
        public final TextView dateText;

        private final View contentItemLayout;

        final ImageViewWithCallBack cruiseLogoView;

        /**
         * Per-row values captured on bind. idm keys visitsCache and is reused by the click
         * handler. checkInId holds the excursion ancillary id, or -1 when there is none.
         */
        private String geoPoint, departureCity, arrivalCity;
        private long startMillis;
        private int idm, checkInId;
        String logoUrl;
        int cruiseId;

        private CruiseHolder(View itemView) {
            super(itemView);

            itemView.setTag(this);
            mapItemView = itemView.findViewById(R.id.map_item_ll);
            mapItemView.setVisibility(View.GONE);

            depArrTimeLayout = itemView.findViewById(R.id.depArrTimeLL);

            contentItemLayout = itemView.findViewById(R.id.contentItemLL);

            cruiseNameText = (TextView) itemView.findViewById(R.id.cruiseNameTV);
            departureArrivalText = (TextView) itemView.findViewById(R.id.departureArrivalTV);

            shipDetailLayout = itemView.findViewById(R.id.shipDetailRL);
            shipDetailLayout.setOnClickListener(this);
            shipDetailLayout.setVisibility(View.GONE);

            bookingDetailsLayout = itemView.findViewById(R.id.bookingDetailsRL);
            bookingDetailsLayout.setOnClickListener(this);

            Context context = itemView.getContext();
            dateText = (TextView) itemView.findViewById(R.id.dateTV);
            cruiseLogoView = (ImageViewWithCallBack) itemView.findViewById(R.id.cruiseLogoIV);
            photoView = (ImageViewWithCallBack) itemView.findViewById(R.id.photoIV);
            // The callbacks get the adapter explicitly so they can check released after teardown.
            photoView.setImageCallBack(new CruisePhotoCallback(this, VoyageAdapter.this, context));
            cruiseLogoView.setImageCallBack(new CruiseLogoCallback(this, VoyageAdapter.this));

            itemView.findViewById(R.id.show_map_btn).setOnClickListener(new ShowMapClickListener(this));

            final View mapView = itemView.findViewById(R.id.map_item_ll);
            // The map container and the map image are each sized to one eighth of the screen
            // height, for example 240 pixels on a 1920-pixel screen.
            if (mapView != null)
                mapView.getLayoutParams().height = AppPreferences.getInstance(context).screenHeight / 8;

            airportPhotoView = (ImageViewWithCallBack) itemView.findViewById(R.id.photo_airport_iv);
            airportPhotoView.getLayoutParams().height = AppPreferences.getInstance(context).screenHeight / 8;
            airportPhotoView.setVisibility(View.GONE);
            // The map container is revealed only once the map image loads, and hidden again if
            // loading fails.
            airportPhotoView.setImageCallBack(new ImageCallback() {
                @Override
                public void onLoaded() {
                    if (mapView != null)
                        mapView.setVisibility(View.VISIBLE);
                }

                @Override
                public boolean onFailed() {
                    if (mapView != null)
                        mapView.setVisibility(View.GONE);
                    return false;
                }
            });

            excursionsButton = itemView.findViewById(R.id.excursionsBtn);
            excursionsButton.setOnClickListener(this);

            excursionIconText = (TextView) itemView.findViewById(R.id.iconExcursionTV);
            bookHotelText = (TextView) itemView.findViewById(R.id.bookYourHotelTv);
        }

        /**
         * Sets text and background colours for the loaded or fallback photo. With a photo, the
         * name and time strips get gradient backgrounds; without one, they become transparent.
         */
        final void setColors(int contentColor, int bkgColor, boolean hasImage) {
            contentItemLayout.setBackgroundColor(bkgColor);
            dateText.setTextColor(contentColor);
            departureArrivalText.setTextColor(contentColor);
            cruiseNameText.setTextColor(contentColor);

            if (hasImage) {
                cruiseNameText.setBackgroundResource(R.drawable._bkg_shadow_gray_to_translucent1);
                depArrTimeLayout.setBackgroundResource(R.drawable._bkg_shadow_dark_to_translucent_2);
            } else {
                cruiseNameText.setBackgroundColor(Color.TRANSPARENT);
                depArrTimeLayout.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        /**
         * Binds one cruise. The CruiseItem comes from visitsCache, or is parsed from ZDEST_ZVISITS
         * and cached. A parse error is logged and the row is then drawn from columns only.
         */
        public void bindCursor(Cursor cursor) {
            Tracer trace = new Tracer();
            Context context = itemView.getContext();

            idm = Database.getInt(cursor, "ZDS_ZIDM");
            cruiseId = cursor.getInt(cruiseIdColumn);
            // Rows without a positive idm are hidden.
            if (idm <= 0) {
                itemView.setVisibility(View.GONE);
                return;
            } else
                itemView.setVisibility(View.VISIBLE);

            CruiseItem cruise = (CruiseItem) visitsCache.get(idm);

            if (cruise == null) {
                try {
                    String rawData = Database.getString(cursor, "ZDEST_ZVISITS");
                    if (!StringUtils.isBlank(rawData)) {
                        cruise = new CruiseItem(idm, new org.json.JSONObject(rawData), dateTimeFormat, context);
                        visitsCache.put(idm, cruise);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e, false);
                }
            }

            cruiseNameText.setVisibility(View.GONE);

            if (cruise != null) {
                if (!StringUtils.isBlank(cruise.shipName)) {
                    cruiseNameText.setVisibility(View.VISIBLE);
                    cruiseNameText.setText(cruise.shipName);
                }
                logoUrl = cruise.companyLogoSmall;


                // A photo is requested only when both image fields are set. Otherwise the failure
                // callback runs directly, which draws the default image with black-on-white
                // colours.
                if (!StringUtils.isBlank(cruise.rawImageUrl) && !StringUtils.isBlank(cruise.imageUrl)) {
                    photoView.setVisibility(View.VISIBLE);
                    ImageLoader.loadCachedImage(cruise.imageUrl, cruise.rawImageUrl, photoView, FileStorage.getInstance(context).getGuideCacheDir());
                } else if (photoView.getImageCallBack() != null)
                    photoView.getImageCallBack().onFailed();
            }

            // The assignments inside these expressions also store the city names on the holder.
            boolean hasDepartureCity = !StringUtils.isBlank(departureCity = Database.getString(cursor, "ZDES_DEPARTURE_CITY")),
                    hasArrivalCity = !StringUtils.isBlank(arrivalCity = Database.getString(cursor, "ZDES_ARRIVAL_CITY"));

            departureArrivalText.setVisibility(View.VISIBLE);
            // Both cities show as "A - B " only when they differ ignoring case, so "Port" and
            // "port" show just "Port". A single city shows alone, and with no city the line is
            // removed.
            if (hasDepartureCity && hasArrivalCity && !arrivalCity.equalsIgnoreCase(departureCity))
                departureArrivalText.setText(String.format("%s - %s ", departureCity, arrivalCity));
            else if (hasDepartureCity)
                departureArrivalText.setText(departureCity);
            else if (hasArrivalCity)
                departureArrivalText.setText(arrivalCity);
            else
                departureArrivalText.setVisibility(View.GONE);

            startMillis = Database.getLong(cursor, "zdestinations_zstartdate");
            startMillis = DateUtils.shiftByOffset(startMillis, true);

            long endMillis = Database.getLong(cursor, "ZDESTINATIONS_zenddate");
            endMillis = DateUtils.shiftByOffset(endMillis, true);

            StringBuilder dateRangeStr = new StringBuilder();

            // The label reads: start day, the "at" word and the start time, a dash, then end day,
            // "at" and the end time. A blank time drops its "at" part, and a blank day removes the
            // whole line.
            String leftDate = formatDate(startMillis, dayFormat),
                    rightDate = formatDate(endMillis, dayFormat),
                    leftTime = shortTimeFormat.format(startMillis),
                    rightTime = shortTimeFormat.format(endMillis);


            if (StringUtils.isBlank(leftDate) || StringUtils.isBlank(rightDate)) {
                dateText.setVisibility(View.GONE);
            } else {
                dateRangeStr.append(leftDate);
                if (!StringUtils.isBlank(leftTime))
                    dateRangeStr.append(" ").append(context.getString(R.string.at)).append(" ").append(leftTime);

                dateRangeStr.append(" - ").append(rightDate);

                if (!StringUtils.isBlank(rightTime))
                    dateRangeStr.append(" ").append(context.getString(R.string.at)).append(" ").append(rightTime);

                dateText.setText(dateRangeStr.toString());
                dateText.setVisibility(View.VISIBLE);
            }

            // ZDS_ZTRIPGEOPOINT is split on a literal "|". Pattern.quote is needed because split
            // takes a regular expression, in which a bare "|" matches the empty string. Only the
            // first part is checked before the whole value goes into the map request.
            geoPoint = Database.getString(cursor, "ZDS_ZTRIPGEOPOINT");
            mapItemView.setVisibility(View.GONE);

            if (!StringUtils.isBlank(geoPoint)) {
                String[] parts = geoPoint.split(Pattern.quote("|"));
                if (!StringUtils.isBlank(parts[0])) {
                    mapItemView.setVisibility(View.VISIBLE);
                    FileStorage fs = FileStorage.getInstance(context);
                    // The map image is cached under a key per idm and requested with top priority.
                    // The request key comes from ToastUtils.getApiKey.
                    String cacheKey = fs.getMapCacheKey(String.valueOf(idm)),
                            url = String.format("https://maps.googleapis.com/maps/api/staticmap?size=640x200&path=color:0x00000000|%s&key=%s", geoPoint,
                                    ToastUtils.getApiKey(R.string.mga_sk, R.string.mga_em, R.string.mga_ss, context));
                    ImageLoader.requestImageWithPriority(cacheKey, url, airportPhotoView,
                            fs.getMapDir(), Priority.IMMEDIATE);
                }
            }


            // The button and checkInId are reset on each bind. The button appears only with a
            // cruise and an ancillary from ZANCIDA. If the ancillary URL contains the
            // "---shoretrips_id---" token, it also needs cruise.hasShoreTrip().
            excursionsButton.setVisibility(View.GONE);
            checkInId = -1;

            AncillaryItem ancillary = AncillaryInfo.readAncillaryFromColumn("ZANCIDA", cursor, context);
            if (cruise != null && ancillary != null && (!StringUtils.nullToEmpty(ancillary.url).contains("---shoretrips_id---") || cruise.hasShoreTrip())) {
                excursionsButton.setVisibility(View.VISIBLE);
                excursionIconText.setText(StringUtils.nullToEmpty(ancillary.symbol));
                bookHotelText.setText(StringUtils.nullToEmpty(ancillary.name));
                checkInId = ancillary.id;
            }
        }


        @Override
        public void onClick(View view) {
            // All clicks are debounced. The excursions button sends the cached cruise's shore-trip
            // id, or "" when the cruise was never cached. Every other click opens the item by idm.
            ViewUtils.debounceClick(view);

            if (view.getId() == R.id.excursionsBtn) {
                CruiseItem cruise = (CruiseItem) visitsCache.get(idm);
                String shoreTripId = (cruise != null ? cruise.shoreTripId : "");

                listener.onExcursionClick(checkInId, shoreTripId);
                return;
            }
            listener.onItemClick(idm);
        }
    }

    /**
     * Shows the cruise company logo when it loads and removes it on failure. Both callbacks do
     * nothing once the adapter is released.
     */
    final static class CruiseLogoCallback
            implements ImageCallback {
        private final CruiseHolder holder;
        private final VoyageAdapter adapter;

        CruiseLogoCallback(CruiseHolder holder, VoyageAdapter adapter) {
            this.holder = holder;
            this.adapter = adapter;
        }

        @Override
        public void onLoaded() {
            if (adapter.released) return;

            holder.cruiseLogoView.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean onFailed() {
            if (adapter.released) return false;

            holder.cruiseLogoView.setVisibility(View.GONE);
            return false;
        }
    }


    /**
     * When the photo loads, the card switches to white text on a transparent background. When it
     * fails, the default destination bitmap goes in with black text on white. Both callbacks stop
     * once the adapter is released.
     */
    private final static class CruisePhotoCallback
            implements ImageCallback {
        private final CruiseHolder holder;
        private final VoyageAdapter adapter;
        private final Context context;

        CruisePhotoCallback(CruiseHolder holder, VoyageAdapter adapter, Context context) {
            this.holder = holder;
            this.adapter = adapter;
            this.context = context;
        }

        @Override
        public void onLoaded() {
            if (adapter.released) return;

            holder.setColors(Color.WHITE, Color.TRANSPARENT, true);
        }

        @Override
        public boolean onFailed() {
            if (adapter.released) return false;

            holder.photoView.setImageBitmap(CursorUtils.decodeBitmap(context.getResources(), R.drawable.default_destination_bkg));
            holder.setColors(Color.BLACK, Color.WHITE, false);
            return false;
        }
    }

    /**
     * Inner holder for the pinned map row at the top of the list. bindViewHolder hands it the
     * first cursor row, whose geo points draw the route.
     */
    final class MacroMapHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private String geoPoint;
        private final View mapItemView;
        private final ImageViewWithCallBack photoView;

        /**
         * Holds the bound row's ZDS_CRUISEID value, which a click hands to onMacroMapClick.
         */
        private int position;

        private MacroMapHolder(View itemView) {
            super(itemView);

            mapItemView = itemView.findViewById(R.id.map_item_ll);
            mapItemView.setVisibility(View.GONE);

            Context context = itemView.getContext();
            // The container gets a minimum height of a quarter of the screen, while its layout
            // height and the image height are set to an eighth.
            mapItemView.setMinimumHeight(AppPreferences.getInstance(itemView.getContext()).screenHeight / 4);

            itemView.setOnClickListener(this);
            final View mapView = itemView.findViewById(R.id.map_item_ll);
            if (mapView != null)
                mapView.getLayoutParams().height = AppPreferences.getInstance(context).screenHeight / 8;

            photoView = (ImageViewWithCallBack) itemView.findViewById(R.id.photo_airport_iv);
            photoView.getLayoutParams().height = AppPreferences.getInstance(context).screenHeight / 8;
            photoView.setVisibility(View.GONE);
            photoView.setImageCallBack(new ImageCallback() {
                @Override
                public void onLoaded() {
                    if (mapView != null)
                        mapView.setVisibility(View.VISIBLE);
                }

                @Override
                public boolean onFailed() {
                    if (mapView != null)
                        mapView.setVisibility(View.GONE);
                    return false;
                }
            });
        }

        /**
         * Loads the map the same way as CruiseHolder, with the cache key based on this row's idm.
         * A non-positive idm hides the whole row.
         */
        public void bindCursor(Cursor cursor) {
            Tracer trace = new Tracer();
            Context context = itemView.getContext();

            int idm = Database.getInt(cursor, "ZDS_ZIDM");
            this.position = cursor.getInt(cruiseIdColumn);
            if (idm <= 0) {
                itemView.setVisibility(View.GONE);
                return;
            } else
                itemView.setVisibility(View.VISIBLE);

            geoPoint = Database.getString(cursor, "ZDS_ZTRIPGEOPOINT");
            mapItemView.setVisibility(View.GONE);

            if (!StringUtils.isBlank(geoPoint)) {
                String[] parts = geoPoint.split(Pattern.quote("|"));
                if (!StringUtils.isBlank(parts[0])) {
                    mapItemView.setVisibility(View.VISIBLE);
                    FileStorage fs = FileStorage.getInstance(context);
                    String cacheKey = fs.getMapCacheKey(String.valueOf(idm)),
                            url = String.format("https://maps.googleapis.com/maps/api/staticmap?size=640x200&path=color:0x00000000|%s&key=%s", geoPoint,
                                    ToastUtils.getApiKey(R.string.mga_sk, R.string.mga_em, R.string.mga_ss, context));
                    ImageLoader.requestImageWithPriority(cacheKey, url, photoView,
                            fs.getMapDir(), Priority.IMMEDIATE);
                }
            }
        }

        @Override
        public void onClick(View view) {
            ViewUtils.debounceClick(itemView);

            listener.onMacroMapClick(position);
        }
    }

    /**
     * Static holder for activity rows (code 14145). Its data is the "activities" object inside
     * ZDEST_ZVISITS, and its row and route clicks go to separate listener classes that receive
     * this holder.
     */
    static final class ActivityHolder extends BaseViewHolder {
        private final TextView nameText, addressText, dateText;
        private final View mapRouteButton;
        private final View separatorView;
        private final TextView iconText;

        /**
         * Set on bind and kept on the holder. location and locationName change only when valid
         * coordinates are found.
         */
        int idm;
        Location location;
        String locationName;


        public ActivityHolder(View itemView, VoyageListener listener) {
            super(itemView);

            itemView.setOnClickListener(new ActivityClickListener(this, listener));

            nameText = (TextView) itemView.findViewById(R.id.nameTV);
            addressText = (TextView) itemView.findViewById(R.id.addressTV);
            dateText = (TextView) itemView.findViewById(R.id.dateTV);
            mapRouteButton = itemView.findViewById(R.id.mapRouteBtn);

            separatorView = itemView.findViewById(R.id.separatorLL);
            iconText = (TextView) itemView.findViewById(R.id.iconSubject1ITV);
            iconText.setText(ToastUtils.translateKey("accommodation"));

            mapRouteButton.setOnClickListener(new ActivityMapClickListener(this, listener));
        }


        /**
         * bindViewHolder passes dateFormat, shortTimeFormat and the adapter's dateTimeFormat, so
         * timeOnlyFormat here receives dateTimeFormat and hands it to
         * ItemJsonBuilder.parseDateRange.
         */
        public void bindCursor(Cursor cursor, DateFormat dateFormat, DateFormat timeFormat, SimpleDateFormat timeOnlyFormat) {
            idm = Database.getInt(cursor, "ZDS_ZIDM");
            try {
                String visits = Database.getString(cursor, "ZDEST_ZVISITS");
                org.json.JSONObject data = new org.json.JSONObject(visits).optJSONObject("activities");

                long[] range = ItemJsonBuilder.parseDateRange(data, timeOnlyFormat);
                // range[0] and range[1] are the start and end in milliseconds.
                long fromMillis = range[0], toMillis = range[1];
                String dateText = "";

                // Date parts are coloured light grey and time parts dark grey, joined by a comma
                // and turned into styled text. A distinct start and end show a date range followed
                // by "T1 - T2", and a start alone shows its date and time. With no start, the date
                // text is left unchanged.
                if (fromMillis > 0 && toMillis > 0 && fromMillis != toMillis) {
                    dateText = HtmlUtils.colorize(formatDateRange(fromMillis, toMillis, dateFormat, false, null),
                            CursorUtils.toHexColor(ContextCompat.getColor(this.dateText.getContext(), R.color.lightGreyColor))) +
                            ", " +
                            HtmlUtils.colorize(String.format("%s - %s", timeFormat.format(fromMillis), timeFormat.format(toMillis)),
                                    CursorUtils.toHexColor(ContextCompat.getColor(this.dateText.getContext(), R.color.darkGreyColor)));
                } else if (fromMillis > 0) {
                    dateText = HtmlUtils.colorize(formatDate(fromMillis, dateFormat),
                            CursorUtils.toHexColor(ContextCompat.getColor(this.dateText.getContext(), R.color.lightGreyColor))) +
                            ", " +
                            HtmlUtils.colorize(timeFormat.format(fromMillis),
                                    CursorUtils.toHexColor(ContextCompat.getColor(this.dateText.getContext(), R.color.darkGreyColor)));
                }

                if (!StringUtils.isBlank(dateText))
                    this.dateText.setText(CursorUtils.fromHtml(dateText));

                this.nameText.setText(StringUtils.nullToEmpty(data.optString("name")));
                iconText.setText(ToastUtils.translateKey(data.optString("activity_type")));
                ViewUtils.setTextOrHide(this.addressText, data.optString("address"));

                // optDouble yields NaN for a missing key. location and locationName are set only
                // when CoordinateUtils.isValidCoordinate accepts the pair.
                double lat = data.optDouble("latitude");
                double lng = data.optDouble("longitude");

                boolean hasGPS = false;

                if (CoordinateUtils.isValidCoordinate(lat, lng)) {
                    this.location = org.mapsforge.a.a.a_2.b(lat, lng);
                    this.locationName = data.optString("name");
                    hasGPS = true;
                }

                // Same 24-hour route window as accommodations. The hours until the start and the
                // end are measured from now with DateUtils.secondsBetween.
                double leftHours = DateUtils.secondsBetween(Calendar.getInstance().getTime().getTime(), fromMillis) / 60.0 / 60.0;
                double leftEndHours = DateUtils.secondsBetween(Calendar.getInstance().getTime().getTime(), toMillis) / 60.0 / 60.0;

                if (hasGPS && ((leftHours > 0 && leftHours <= 24) || (leftHours < 0 && leftEndHours > 0))) {
                    mapRouteButton.setVisibility(View.VISIBLE);
                    separatorView.setVisibility(View.VISIBLE);
                } else {
                    mapRouteButton.setVisibility(View.GONE);
                    separatorView.setVisibility(View.GONE);
                }
            } catch (org.json.JSONException e) {
                // A JSON error is logged, and any views not yet updated keep what they showed
                // before.
                ErrorLogger.log(e, false);
            }
        }
    }

    /**
     * Inner holder for the first extra row. It shows the trip name and a switch that is checked
     * when the trip is not visible, and a tap toggles offline mode in the database.
     */
    final class DownloadHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView titleView;
        private final SwitchButtonSmall activeSwitch;
        private final OnSwitchListener switchListener;

        DownloadHolder(View itemView, OnSwitchListener switchListener) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.titleTV);
            activeSwitch = (SwitchButtonSmall) itemView.findViewById(R.id.activeSB);
            activeSwitch.setOnClickListener(this);
            itemView.setOnClickListener(this);
            this.switchListener = switchListener;
        }

        public void refresh() {
            // Without a trip the row keeps whatever it showed.
            if (trip == null) return;
            titleView.setText(trip.name);
            activeSwitch.setChecked(!trip.isVisible);
        }

        @Override
        public void onClick(final View view) {
            // The switch flips at once, before the database result arrives. Services are then
            // refreshed and VoyageQueries.toggleOfflineMode runs through TaskRunner.
            activeSwitch.setChecked(!activeSwitch.isChecked());
            DownloadService.refreshServices(view.getContext(), false);
            TaskRunner.execute(new BackgroundTask() {
                @Override
                public Object compute() throws Exception {
                    return loadOfflineMode();
                }

                @Override
                public void onResult(Object data) {
                    Boolean toggledOn = (Boolean) data;
                    super.onResult(toggledOn);
                    // The result goes to the listener unless the adapter was released meanwhile.
                    // Any exception in the toggle arrives here as false.
                    if (!released && switchListener != null)
                        switchListener.onSwitchChanged(toggledOn);
                }

                private Boolean loadOfflineMode() {
                    try {
                        return VoyageQueries.toggleOfflineMode(DatabaseHelper.getInstance(view.getContext()));
                    } catch (Exception e) {
                        ErrorLogger.log(e, false);
                        return Boolean.FALSE;
                    }
                }
            });
        }
    }

    /**
     * Static holder shared by both documents rows. bindViewHolder sets isBefore, and a debounced
     * tap reports it through onPlanChanged.
     */
    static final class DocInfoHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final OnPlanChangedListener planListener;
        boolean isBefore;

        public DocInfoHolder(View itemView, OnPlanChangedListener planListener) {
            super(itemView);
            itemView.setOnClickListener(this);
            this.planListener = planListener;
        }

        @Override
        public void onClick(View view) {
            ViewUtils.debounceClick(view);
            planListener.onPlanChanged(isBefore);
        }
    }

    /**
     * Transport-option strip inside a row, fed from one "---###---" packed string. A tap anywhere
     * on the strip goes to the given listener.
     */
    public static final class TransportOptionsHolder {
        private final TextView symbolText, durationText, moreOptionText, fromAirportText;
        private final View container;

        public TransportOptionsHolder(View itemView, View.OnClickListener listener) {
            container = itemView;

            symbolText = (TextView) itemView.findViewById(R.id.symbolTransportTV);
            durationText = (TextView) itemView.findViewById(R.id.transportDurationTV);
            moreOptionText = (TextView) itemView.findViewById(R.id.moreOptionTV);
            fromAirportText = (TextView) itemView.findViewById(R.id.fromAirportTV);
            itemView.setOnClickListener(listener);
        }

        /**
         * The strip is visible only with showOffset and a non-blank link. Field 1 holds the
         * minutes, field 2 the symbol, and fields 3 to 5 the low, average and high prices, so at
         * least six fields are needed. For
         * "x---###---25---###---S---###---10---###---15---###---20", the text is
         * formatDuration(25), then " | ", then the formatted price range.
         */
        public void bind(String acoDirectLink, Currency hotelPrefs, Currency hotelPrefs2, NumberFormat numberFormat, boolean showTransportName, boolean showOffset) {
            // "More options" is wrapped as a link only when showTransportName is true.
            if (showTransportName)
                moreOptionText.setText(CursorUtils.fromHtml(HtmlUtils.wrapLink(moreOptionText.getContext().getString(R.string.More_options)), false, null));
            else
                moreOptionText.setText(moreOptionText.getContext().getString(R.string.More_options));
            fromAirportText.setText(R.string.From_the_airport_tow_points__);

            if (showOffset && !StringUtils.isBlank(acoDirectLink)) {

                String[] data = acoDirectLink.split("---###---");
                symbolText.setText(StringUtils.nullToEmpty(data[2]));

                String minutes = data[1];
                double timeMinutes = -1;
                // Blank minutes stay at -1 and show no duration. A value such as 25.7 is truncated
                // to 25 before formatting.
                if (!StringUtils.isBlank(minutes))
                    timeMinutes = Double.valueOf(minutes);

                String timeStr = "";
                if (timeMinutes > 0)
                    timeStr = DateFormatUtils.formatDuration((int) timeMinutes, false, durationText.getContext());

                // Missing or unparsable prices become -1 before TransportOption.formatPriceRange
                // sees them.
                double low = StringUtils.parseDoubleOr(data[3], -1),
                        average = StringUtils.parseDoubleOr(data[4], -1),
                        high = StringUtils.parseDoubleOr(data[5], -1);

                String hotelPriceStr = TransportOption.formatPriceRange(hotelPrefs, hotelPrefs2, numberFormat, low, average, high);

                // The " | " separator is added only when both a duration and a price exist.
                if (!StringUtils.isBlank(hotelPriceStr)) {
                    if (!StringUtils.isBlank(timeStr))
                        timeStr += " | ";
                    timeStr += hotelPriceStr;
                }
                durationText.setText(timeStr);
                container.setVisibility(View.VISIBLE);
            } else
                container.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        // released is set before teardown, so callbacks arriving during or after it return early,
        // and any later bind returns at once. Caches are then cleared, the trip is reset, and the
        // formats and currencies are dropped.
        released = true;
        super.onDestroy();
        clearCaches();
        visitsCache = null;
        stringCache = null;
        if (trip != null) {
            trip.reset();
            trip = null;
        }
        dateTimeFormat = null;
        timeOnlyFormat = null;
        monthFormat = null;
        dayFormat = null;
        dateFormat = null;
        dayFormatGmt = null;
        shortTimeFormat = null;
        timeFormatGmt = null;
        hotelPrefs = null;
        hotelPrefs2 = null;
        numberFormat = null;
    }


    /**
     * The null checks let this run after onDestroy has dropped both maps.
     */
    public void clearCaches() {
        if (stringCache != null)
            stringCache.clear();
        if (visitsCache != null)
            visitsCache.clear();
    }

    /**
     * Inner holder for "organized_trip_2" rows (code 14223231), with Guide and Map buttons, an
     * image, a title and a date range.
     */
    public final class TripHolder extends BaseVoyageHolder<OnTripClickListener> {

        private final View guideView;
        private final View mapView;

        public final TextView titleText, dateText;
        private final IconImageView travelImage;
        public String travelType, guideList;
        public int tripId, voyageIdm, day, dayDestination;
        private String guideName;
        public boolean isMainTrip, hasSkpkg;


        private TripHolder(View itemView, OnTripClickListener listener) {
            super(itemView, listener);

            itemView.setOnClickListener(this);
            itemView.setTag(this);

            titleText = (TextView) itemView.findViewById(R.id.titleNameTV);
            dateText = (TextView) itemView.findViewById(R.id.dateTV);
            travelImage = (IconImageView) itemView.findViewById(R.id.travelImg);

            travelImage.setNoImageIcon("~");
            travelImage.setImageCallBack(new ImageCallback() {
                @Override
                public void onLoaded() {
                }

                @Override
                public boolean onFailed() {
                    // Failures after release are ignored. Otherwise the default destination bitmap
                    // is shown.
                    if (released) return false;

                    travelImage.setVisibility(View.VISIBLE);
                    travelImage.setImageBitmap(CursorUtils.decodeBitmap(TripHolder.this.itemView.getResources(), R.drawable.default_destination_bkg));
                    return false;
                }
            });

            guideView = itemView.findViewById(R.id.guideRL);
            guideView.setOnClickListener(this);

            mapView = itemView.findViewById(R.id.mapRL);
            mapView.setOnClickListener(this);
        }

        /**
         * Binds one trip row. Guide lists come from columns, the buttons depend on restricted
         * mode, and the image and title are chosen last.
         */
        public void bindTrip(Cursor cursor, int viewType) {
            travelType = Database.getString(cursor, "ZVOYAGE_ZTRAVELTYPE");
            tripId = Database.getInt(cursor, "_id");
            String demoGuides = Database.getString(cursor, "ZDS_GUIDE_SKU_LIST");
            if (!StringUtils.isBlank(demoGuides))
                guideSkus = demoGuides.split("_#_");
            else
                guideSkus = null;

            voyageIdm = Database.getInt(cursor, "ZVOYAGE_ZIDMTRIP");
            day = Database.getInt(cursor, "ZDS_ZDAY");
            dayDestination = Database.getInt(cursor, "ZDS_ZDAYDESTINATION");

            guideList = Database.getString(cursor, "ZDS_GUIDE_LIST");
            guideMapList = Database.getString(cursor, "ZDS_GUIDE_MAP_LIST");


            String rawCityInfo = StringUtils.nullToEmpty(Database.getString(cursor, "ZFIRSTVISITINFO"));

            int dsIdm = Database.getInt(cursor, "ZDS_ZIDM");

            downloadStatus = Database.getInt(cursor, "ZDS_ZDOWNLOADSTATUS");
            super.bindGuides(guideSkus, viewType, dsIdm, null, downloadStatus);


            long startMillis = DateUtils.shiftByOffset(Database.getLong(cursor, "zdestinations_zstartdate"), true);
            long endMillis = DateUtils.shiftByOffset(Database.getLong(cursor, "ZDESTINATIONS_zenddate"), true);

            Context context = itemView.getContext();
            isMainTrip = Database.getInt(cursor, "ZDS_ZMAINTRIP") > 0;
            hasSkpkg = !StringUtils.isBlank(Database.getString(cursor, "ZDS_ZSKPKG"));
            guideName = Database.getString(cursor, "ZDS_GUIDENAME");

            // In restricted mode Guide keeps its space but is hidden, and Map shows only with a
            // map package. Otherwise both show, and their enabled state follows isDownloadable.
            if (isRestricted()) { // Restricted mode is active:
                guideView.setVisibility(View.INVISIBLE);
                if (hasSkpkg) {
                    mapView.setVisibility(View.VISIBLE);
                    mapView.setEnabled(true);
                } else
                    mapView.setVisibility(View.INVISIBLE);
            } else { // Restricted mode is disabled:
                guideView.setVisibility(View.VISIBLE);
                mapView.setVisibility(View.VISIBLE);
                boolean isDownloadable = isDownloadable();
                mapView.setEnabled(isDownloadable);
                guideView.setEnabled(isDownloadable);
            }


            String[] data = rawCityInfo.split("---###---");
            FileStorage fileStorage = FileStorage.getInstance(context);

            // With guide SKUs and no restriction, a main-trip city image comes first. Otherwise
            // the first map-list entry with exactly five fields and a real, non-ghost SKU allows
            // the row picture ZDS_ZPICTUREURI to load. Without such an entry the image is cleared.
            if (!StringUtils.isEmpty(guideSkus) && !isRestricted()) {
                boolean hasCityImage = (isMainTrip && data.length > 1 && !StringUtils.isBlank(data[1]));
                if (hasCityImage) {
                    String fileName = data[3];
                    if (StringUtils.isBlank(fileName))
                        fileName = FormatLocales.localizedName(Integer.valueOf(data[2]), data[1]);

                    ImageLoader.loadCachedImage(data[1], fileName, travelImage, fileStorage.getGuideCacheDir());
                } else {
                    String maps[] = null;
                    if (!StringUtils.isBlank(guideMapList)) {
                        // Entries are separated by "_#_" and fields inside an entry by
                        // "---###---".
                        String[] guides = guideMapList.split("_#_");
                        for (String guide : guides) {
                            String[] parts = guide.split("---###---");
                            if (parts.length != 5 || StringUtils.isBlank(parts[0]) || GuideQueries.isGhostCity(parts[0]))
                                continue;

                            maps = parts;
                            break;
                        }
                    }

                    if (!StringUtils.isEmpty(maps)) {
                        String photoName = Database.getString(cursor, "ZDS_ZPICTUREURI");
                        String cacheKey = FileUtils.getFileName(photoName);
                        ImageLoader.loadCachedImage(cacheKey, photoName, travelImage, fileStorage.getPhotoCacheDir());
                    } else
                        ImageLoader.clearImage(travelImage);
                }

                // Main-trip rows use the day label. Other rows take ZDS_ZNAME, or the guide name
                // when that is blank.
                if (isMainTrip) {
                    String dayDescription = DestinationQueries.getDayLabel(data, dayDestination, titleText.getContext());
                    titleText.setText(dayDescription);
                } else
                    titleText.setText(StringUtils.firstNonBlank(Database.getString(cursor, "ZDS_ZNAME"), guideName));

            } else {
                // Picture order here: city image first, then the row picture for non-main rows
                // with a positive idm, then field 3 of findPictureGuide's result, then any row
                // picture at all. The image is cleared when none applies.
                travelImage.setVisibility(View.VISIBLE);
                String photoName = Database.getString(cursor, "ZDS_ZPICTUREURI");
                boolean hasCityImage = (data.length > 1 && !StringUtils.isBlank(data[1]));

                if (hasCityImage) {
                    String fileName = FormatLocales.localizedName(Integer.valueOf(data[2]), data[1]);
                    ImageLoader.loadCachedImage(data[1], fileName, travelImage, fileStorage.getGuideCacheDir());
                } else if (!isMainTrip && dsIdm > 0 && !StringUtils.isBlank(photoName)) {
                    String cacheKey = FileUtils.getFileName(photoName);
                    ImageLoader.loadCachedImage(cacheKey, photoName, travelImage, fileStorage.getPhotoCacheDir());
                } else {
                    String[] guideData = findPictureGuide();
                    if (!StringUtils.isEmpty(guideData)) {
                        String cacheKey = FileUtils.getFileName(guideData[3]);
                        ImageLoader.loadCachedImage(cacheKey, guideData[3], travelImage, fileStorage.getPhotoCacheDir());
                    } else if (!StringUtils.isBlank(photoName)) {
                        String cacheKey = FileUtils.getFileName(photoName);
                        ImageLoader.loadCachedImage(cacheKey, photoName, travelImage, fileStorage.getPhotoCacheDir());
                    } else
                        ImageLoader.clearImage(travelImage);
                }

                if (isMainTrip) {
                    String dayDescription = DestinationQueries.getDayLabel(data, dayDestination, titleText.getContext());
                    titleText.setText(dayDescription);
                } else
                    titleText.setText(Database.getString(cursor, "ZDS_ZNAME2"));
            }

            // Dates use the adapter's dateFormat and show only when both shifted dates are
            // positive.
            if (startMillis > 0 && endMillis > 0) {
                setDateRange(startMillis, endMillis, dateFormat, dateText);
                dateText.setVisibility(View.VISIBLE);
            } else
                dateText.setVisibility(View.GONE);
        }

        @Override
        public void updateState(Intent intent) {
            // Repeats the restricted-mode button logic from bindTrip after the base holder has
            // handled the Intent.
            super.updateState(intent);

            if (isRestricted()) { // Restricted mode is active:
                guideView.setVisibility(View.INVISIBLE);
                if (hasSkpkg) {
                    mapView.setVisibility(View.VISIBLE);
                    mapView.setEnabled(true);
                } else
                    mapView.setVisibility(View.INVISIBLE);
            } else { // Restricted mode is disabled:
                guideView.setVisibility(View.VISIBLE);
                mapView.setVisibility(View.VISIBLE);
                boolean isDownloadable = isDownloadable();
                guideView.setEnabled(isDownloadable);
                mapView.setEnabled(isDownloadable);
            }
        }

        @Override
        public void onHolderClick(View view) {
            ViewUtils.debounceClick(view);
            // Taps are debounced and reported through onTripClick together with the holder.
            listener.onTripClick(view, this);
        }
    }


    /**
     * Trip flight info
     */
    final class FlightHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView departureText, arrivalText,
                departureTimeText, arrivalTimeText,
                jetLagCountText, airportTransferTimeText, codeDepartureTitleText, codeArrivalTitleText,
                durationText, durationTitleText, transportNumberText,
                iconSubjectText, iconTransportText;
        public final TextView dateText;

        private final ImageViewWithCallBack headerLogoView;
        private final View mapRouteButton, flightDataContainer, bookAirportLayout,
                checkInLayout, spaceButton;
        private final TextView bookAirportIconText, bookAirportText, cancelledText;

        /**
         * Status colours read once per holder: green for on time, closedTodayColor for cancelled,
         * closedTomorrowColor for early or delayed.
         */
        private final int greenColor, closedTodayColor, closedTomorrowColor;

        /**
         * Values captured on bind for the click handler.
         */
        private String checkInUrl, bookingReference, guideName;
        private Location location;

        private int idm, airportBookingId;

        private final LinearLayout servicesLayout;
        private final LinearLayout layoverServicesLayout;

        private FlightHolder(View itemView) {
            super(itemView);
            departureText = (TextView) itemView.findViewById(R.id.departureTV);
            arrivalText = (TextView) itemView.findViewById(R.id.arrivalTV);
            Context context = itemView.getContext();
            dateText = (TextView) itemView.findViewById(R.id.dateTV);
            departureTimeText = (TextView) itemView.findViewById(R.id.timeDepartureTV);
            arrivalTimeText = (TextView) itemView.findViewById(R.id.timeArrivalTV);
            jetLagCountText = (TextView) itemView.findViewById(R.id.jetLagCountTV);

            codeDepartureTitleText = (TextView) itemView.findViewById(R.id.codeDepartureTitleTV);
            codeArrivalTitleText = (TextView) itemView.findViewById(R.id.codeArrivalTitleTV);

            mapRouteButton = itemView.findViewById(R.id.mapRouteBtn);

            durationText = (TextView) itemView.findViewById(R.id.transportDurationTV);
            durationTitleText = (TextView) itemView.findViewById(R.id.durationTitleTV);

            iconSubjectText = (TextView) itemView.findViewById(R.id.iconSubject1ITV);

            iconTransportText = (TextView) itemView.findViewById(R.id.iconTransportTV);
            iconTransportText.setVisibility(View.VISIBLE);

            headerLogoView = (ImageViewWithCallBack) itemView.findViewById(R.id.headerTransportLogoIV);
            // A loaded airline logo replaces the transport icon. A failed one brings the icon back
            // and leaves an invisible gap where the logo was.
            headerLogoView.setImageCallBack(new ImageCallback() {
                @Override
                public void onLoaded() {
                    iconTransportText.setVisibility(View.GONE);
                    headerLogoView.setVisibility(View.VISIBLE);
                }

                @Override
                public boolean onFailed() {
                    iconTransportText.setVisibility(View.VISIBLE);
                    headerLogoView.setVisibility(View.INVISIBLE);
                    return false;
                }
            });

            transportNumberText = (TextView) itemView.findViewById(R.id.transportNumberValueTV);
            airportTransferTimeText = (TextView) itemView.findViewById(R.id.airportTransferTimeRemainingTV);
            flightDataContainer = itemView.findViewById(R.id.flightDataContainerLL);
            flightDataContainer.setOnClickListener(this);

            bookAirportIconText = (TextView) itemView.findViewById(R.id.iconBookAirportTransferTV);
            bookAirportIconText.setTypeface(FontUtils.getIconTypeface(context));

            bookAirportLayout = itemView.findViewById(R.id.bookYourAirportLL);

            bookAirportText = (TextView) itemView.findViewById(R.id.bookAnAirportTransferTV);
            checkInLayout = itemView.findViewById(R.id.checkInLL);

            bookAirportLayout.setOnClickListener(this);
            checkInLayout.setOnClickListener(this);

            cancelledText = (TextView) itemView.findViewById(R.id.cancelledTV);

            greenColor = ContextCompat.getColor(context, R.color.green);
            closedTodayColor = ContextCompat.getColor(context, R.color.closedTodayColor);
            closedTomorrowColor = ContextCompat.getColor(context, R.color.closedTomorrowColor);

            mapRouteButton.setOnClickListener(this);

            servicesLayout = (LinearLayout) itemView.findViewById(R.id.othersServiceCV);
            layoverServicesLayout = (LinearLayout) itemView.findViewById(R.id.othersServiceLayoverCV);

            spaceButton = itemView.findViewById(R.id.spaceButton);
        }


        /**
         * Binds one flight. Every view that one row may hide is reset at the top, since holders
         * are reused across rows. The TransportItem comes from visitsCache, or is parsed and
         * cached.
         */
        public void bindCursor(Cursor cursor, DateFormat dayFormat, DateFormat timeFormat) {
            Tracer trace = new Tracer();
            Context context = itemView.getContext();

            cancelledText.setVisibility(View.GONE);

            departureText.setVisibility(View.VISIBLE);

            idm = Database.getInt(cursor, "ZDS_ZIDM");


            TransportItem transportItem = visitsCache.get(idm);
            if (transportItem == null) {
                try {
                    String visits = Database.getString(cursor, "ZDEST_ZVISITS");
                    if (!StringUtils.isBlank(visits)) {
                        transportItem = new TransportItem(idm, new org.json.JSONObject(visits), dateTimeFormat, context);
                        visitsCache.put(idm, transportItem);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e, false);
                }
            }

            dateText.setVisibility(View.VISIBLE);
            airportTransferTimeText.setVisibility(View.GONE);

            // Default card look with both margins. The layover flags below remove margins and
            // corners so the legs of a connection join into one card.
            flightDataContainer.setBackgroundResource(R.drawable._bkg_card_fake_rounded);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) flightDataContainer.getLayoutParams();
            params.topMargin = (int) context.getResources().getDimension(R.dimen.fake_separator_margin);
            params.bottomMargin = (int) context.getResources().getDimension(R.dimen.md_card_start_margin);
            servicesLayout.setVisibility(View.GONE);
            layoverServicesLayout.setVisibility(View.GONE);


            // The status badge shows only for tracked flights. Cancellation comes first. An
            // estimated departure that differs from the scheduled one shows Early departure when
            // not delayed and Delayed when delayed. No difference shows On Time.
            if (transportItem != null) {
                if (transportItem.isTracked) {
                    if (transportItem.isCancelled) {
                        cancelledText.setText(context.getString(R.string.Cancelled));
                        cancelledText.setBackgroundColor(closedTodayColor);
                        cancelledText.setVisibility(View.VISIBLE);
                    } else if (!StringUtils.isBlank(transportItem.estimatedDeparture) && !transportItem.estimatedDeparture.equalsIgnoreCase(transportItem.departure)) {
                        if (!transportItem.isDelayed) {
                            cancelledText.setText(context.getString(R.string.Early_departure));
                            cancelledText.setBackgroundColor(closedTomorrowColor);
                            cancelledText.setVisibility(View.VISIBLE);
                        } else if (!StringUtils.isBlank(transportItem.estimatedDeparture) && !transportItem.estimatedDeparture.equalsIgnoreCase(transportItem.departure)) {
                            cancelledText.setText(context.getString(R.string.Delayed));
                            cancelledText.setBackgroundColor(closedTomorrowColor);
                            cancelledText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        cancelledText.setText(context.getString(R.string.On_Time));
                        cancelledText.setBackgroundColor(greenColor);
                        cancelledText.setVisibility(View.VISIBLE);
                    }
                }

                bookingReference = transportItem.bookingReference;
                location = transportItem.departureLocation;
                guideName = transportItem.departureAirport;
                iconTransportText.setVisibility(View.VISIBLE);
                iconTransportText.setText(ToastUtils.translateKey(transportItem.transportType));

                // Private flights never get a company logo. Other flights use a cache key built
                // from the lower-cased logo file name.
                if (!"Private Flight".equalsIgnoreCase(transportItem.transportType) && !StringUtils.isBlank(transportItem.companyLogoSmall)) {
                    String cacheKey = "picture_company_logo_img_".concat(String.valueOf(FileUtils.getFileName(transportItem.companyLogoSmall).toLowerCase()));
                    ImageLoader.loadCachedImage(cacheKey, transportItem.companyLogoSmall, headerLogoView, FileStorage.getInstance(context).getPhotoCacheDir());
                } else
                    headerLogoView.setVisibility(View.GONE);

                // The flight number and the icon for ZDS_TRANSPORT_TYPE show only when the flight
                // has a label.
                if (!StringUtils.isBlank(transportItem.flightLabel)) {
                    transportNumberText.setText(transportItem.flightLabel);
                    transportNumberText.setVisibility(View.VISIBLE);
                    iconSubjectText.setText(ToastUtils.translateKey(Database.getString(cursor, "ZDS_TRANSPORT_TYPE")));
                    iconSubjectText.setVisibility(View.VISIBLE);
                } else {
                    transportNumberText.setVisibility(View.GONE);
                    iconSubjectText.setVisibility(View.GONE);
                }

                // On the leg after a layover, a positive remaining layover time replaces the date
                // line.
                if (transportItem.fromLayover) {
                    int layoverTime = cursor.getInt(layoverRemainingColumn);
                    if (layoverTime > 0) {
                        airportTransferTimeText.setText(context.getString(R.string.STRING_layover, DateFormatUtils.formatDuration(layoverTime, false, context)));
                        airportTransferTimeText.setVisibility(View.VISIBLE);
                        dateText.setVisibility(View.GONE);
                    }
                }

                // With both flags set, the card has no margins and is a square white box. With
                // only toLayover, the bottom margin goes and only the top corners are rounded.
                // With only fromLayover, the top margin goes and only the bottom corners are
                // rounded.
                if (transportItem.fromLayover && transportItem.toLayover) {
                    params.topMargin = 0;
                    params.bottomMargin = 0;
                    flightDataContainer.setBackgroundColor(Color.WHITE);
                } else if (transportItem.toLayover) {
                    params.bottomMargin = 0;
                    flightDataContainer.setBackgroundResource(R.drawable._bkg_card_fake_top_rounded_only);
                } else if (transportItem.fromLayover) {
                    params.topMargin = 0;
                    flightDataContainer.setBackgroundResource(R.drawable._bkg_card_fake_bottom_rounded_only);
                }

                // Private flights hide a blank IATA code. Other flights show it as empty text.
                if ("Private Flight".equalsIgnoreCase(transportItem.transportType)) {
                    ViewUtils.setTextOrHide(codeDepartureTitleText, transportItem.departureIata);
                    ViewUtils.setTextOrHide(codeArrivalTitleText, transportItem.arrivalIata);
                } else {
                    codeDepartureTitleText.setText(StringUtils.nullToEmpty(transportItem.departureIata));
                    codeArrivalTitleText.setText(StringUtils.nullToEmpty(transportItem.arrivalIata));
                }

                // Services go into the layover layout when another leg follows, and into the
                // normal layout otherwise.
                if (transportItem.toLayover)
                    OtherServiceViewHolder.ServiceViews.populate(transportItem, layoverServicesLayout, dayFormat, timeFormat);
                else
                    OtherServiceViewHolder.ServiceViews.populate(transportItem, servicesLayout, dayFormat, timeFormat);

                // spaceButton is hidden only when another leg follows and connectionInfo is
                // non-blank.
                spaceButton.setVisibility(StringUtils.isBlank(transportItem.connectionInfo) || !transportItem.toLayover ? View.VISIBLE : View.GONE);
            } else {
                headerLogoView.setVisibility(View.GONE);
                transportNumberText.setVisibility(View.GONE);
            }

            // The edited margins take effect only once the params are set back on the view.
            flightDataContainer.setLayoutParams(params);


            departureText.setText(Database.getString(cursor, "ZDES_DEPARTURE_CITY"));
            arrivalText.setText(Database.getString(cursor, "ZDES_ARRIVAL_CITY"));

            boolean hasDepartureTime = Database.getInt(cursor, "ZDES_DEPARTURE_HAS_TIME") == 1;
            long startMillis = Database.getLong(cursor, "zdestinations_zstartdate");

            startMillis = DateUtils.shiftByOffset(startMillis, true);

            long endMillis = Database.getLong(cursor, "ZDESTINATIONS_zenddate");
            endMillis = DateUtils.shiftByOffset(endMillis, true);

            jetLagCountText.setVisibility(View.GONE);
            departureTimeText.setVisibility(View.GONE);
            arrivalTimeText.setVisibility(View.GONE);

            durationText.setVisibility(View.GONE);
            durationTitleText.setVisibility(View.GONE);

            // The departure time needs ZDES_DEPARTURE_HAS_TIME. The arrival time, duration and day
            // offset also need arrivalHasTime. Both ends are reduced to the start of their day, so
            // leaving late one day and landing early the next gives days 1 and a day-offset label.
            if (hasDepartureTime) {
                if (transportItem != null && transportItem.arrivalHasTime) {
                    if (!StringUtils.isBlank(transportItem.duration)) {
                        ViewUtils.setTextOrHide(durationText, transportItem.duration);
                        durationTitleText.setVisibility(View.VISIBLE);
                    }
                    long startDate = DateUtils.startOfDayMillisInZone(startMillis, null),
                            endDate = DateUtils.startOfDayMillisInZone(endMillis, null);

                    int days = (int) DateUtils.daysBetweenRaw(startDate, endDate);
                    if (days != 0)
                        ViewUtils.setTextOrHide(jetLagCountText, ViewUtils.getDayOffsetText(days, context));

                    ViewUtils.setTextOrHide(arrivalTimeText, shortTimeFormat.format(endMillis));
                }
                ViewUtils.setTextOrHide(departureTimeText, shortTimeFormat.format(startMillis));
            }

            // The date line uses the adapter's dateFormat, not the dayFormat parameter.
            dateText.setText(dateFormat.format(startMillis));

            checkInLayout.setVisibility(View.GONE);
            mapRouteButton.setVisibility(View.GONE);
            checkInUrl = Database.getString(cursor, "ZAIRLINECOMPANY_ZURL");

            long leftTime = Database.getLong(cursor, "ZDEST_zstartdate_tzr");
            // The time-zone-adjusted start is preferred, with the shifted start as fallback.
            leftTime = leftTime >= 1 ? leftTime : startMillis;

            // Online check-in needs a trip that allows it, a flight that is on neither side of a
            // layover, an airline URL, a booking reference and a departure time. It then shows
            // only within displayHours before departure, when ZHAS_CHEKING is 1 and the row has
            // not hidden it.
            if (trip != null && trip.canCheckInOnline && transportItem != null && !transportItem.toLayover && !transportItem.fromLayover
                    && !StringUtils.isBlank(checkInUrl) && !StringUtils.isBlank(transportItem.bookingReference) && hasDepartureTime) {
                double leftHours = EventIntentService.secondsUntil(leftTime) / 60.0 / 60.0;
                if (leftHours > 0 && (leftHours <= transportItem.displayHours
                        && Database.getInt(cursor, "Z_IS_CHECKING_HIDDEN") != 1
                        && Database.getInt(cursor, "ZHAS_CHEKING") == 1)) {
                    checkInLayout.setVisibility(View.VISIBLE);
                }
            }

            // Route help shows for flights outside a layover with a valid departure location,
            // within 24 hours before leaving.
            if (transportItem != null && !transportItem.toLayover && !transportItem.fromLayover && MapUtils.isValidLocation(location)) {
                double leftHours = EventIntentService.secondsUntil(leftTime) / 60.0 / 60.0;
                if (leftHours > 0 && leftHours <= 24)
                    mapRouteButton.setVisibility(View.VISIBLE);
            }

            bookAirportIconText.setText("i");
            bookAirportLayout.setVisibility(View.GONE);
            airportBookingId = -1;
            // An airport transfer is offered on any leg not followed by a layover. With a
            // departure time, the leg must still be at least 45 minutes away, so 30 minutes hides
            // the offer. Without a time, anything before the end of the arrival day counts.
            if (transportItem != null && !transportItem.toLayover) {
                boolean show;

                if (hasDepartureTime)
                    show = EventIntentService.secondsUntil(leftTime) / 60.0 >= 45.0;
                else
                    show = EventIntentService.secondsUntil(DateUtils.endOfDayMillisInZone(endMillis, null)) > 0L;

                if (show && cursor.getInt(airportTransferHiddenColumn) != 1 && cursor.getInt(airportBookingColumn) == 1) {
                    // The ancillary is stored on the cached TransportItem, so the lookup runs once
                    // per idm until clearCaches. A missing one is remembered as the placeholder
                    // and never looked up again.
                    if (transportItem.serviceTime == null) {
                        transportItem.serviceTime = AncillaryInfo.readAncillaryFromColumn("ZANCIDA", cursor, context);
                    }

                    // Placeholder id marks that no ancillary exists for this item
                    if (transportItem.serviceTime == null) {
                        transportItem.serviceTime = new AncillaryItem();
                        transportItem.serviceTime.id = -431890257;
                    }

                    AncillaryItem ancillaryItem = transportItem.serviceTime;
                    if (ancillaryItem.id != -431890257) {
                        airportBookingId = ancillaryItem.id;
                        bookAirportText.setText(ancillaryItem.name);
                        bookAirportIconText.setText(ancillaryItem.symbol);
                        bookAirportLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        @Override
        public void onClick(View view) {
            // Clicks are debounced and routed by view id. Booking needs a positive ancillary id
            // and check-in needs a non-blank URL. Any other view, including the data card, opens
            // the item.
            ViewUtils.debounceClick(view);
            if (view.getId() == R.id.mapRouteBtn) {
                listener.onMapRoute(location, guideName);
            } else if (view.getId() == R.id.bookYourAirportLL) {
                if (airportBookingId > 0)
                    listener.onBookAirport(bookingReference, airportBookingId);
            } else if (view.getId() == R.id.checkInLL) {
                if (!StringUtils.isBlank(checkInUrl))
                    listener.onCheckIn(idm, checkInUrl);
            } else
                listener.onItemClick(idm);
        }
    }

    /**
     * Transport/Plane
     */
    final class TransportHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView departureText, arrivalText, startTimeText, jetLagCountText, endTimeText, dateText, durationText, durationTitleText, iconSubjectText;
        private final ImageViewWithCallBack logoView;
        private final View mapRouteButton;
        private final LinearLayout servicesLayout;
        private int idm;
        private String transportType;


        private TransportHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);

            departureText = (TextView) itemView.findViewById(R.id.departureTV);
            arrivalText = (TextView) itemView.findViewById(R.id.arrivalTV);

            startTimeText = (TextView) itemView.findViewById(R.id.startTimeTV);
            jetLagCountText = (TextView) itemView.findViewById(R.id.jetLagCountTV);
            endTimeText = (TextView) itemView.findViewById(R.id.endTimeTV);

            dateText = (TextView) itemView.findViewById(R.id.dateTV);

            iconSubjectText = (TextView) itemView.findViewById(R.id.iconSubject1ITV);
            logoView = (ImageViewWithCallBack) itemView.findViewById(R.id.transportLogoIV);
            logoView.setImageCallBack(new ImageCallback() {
                @Override
                public void onLoaded() {
                    iconSubjectText.setVisibility(View.GONE);
                    logoView.setVisibility(View.VISIBLE);
                }

                @Override
                public boolean onFailed() {
                    showNoLogo();
                    return false;
                }
            });

            durationText = (TextView) itemView.findViewById(R.id.transportDurationTV);
            durationTitleText = (TextView) itemView.findViewById(R.id.durationTitleTV);

            mapRouteButton = itemView.findViewById(R.id.mapRouteBtn);

            servicesLayout = (LinearLayout) itemView.findViewById(R.id.othersServiceCV);
        }

        /**
         * Shows the translated transport-type icon instead of a logo. It reads transportType,
         * which bindCursor sets before it requests the logo.
         */
        private void showNoLogo() {
            iconSubjectText.setVisibility(View.VISIBLE);
            iconSubjectText.setText(ToastUtils.translateKey(transportType));
            logoView.setVisibility(View.GONE);
        }

        /**
         * Binds one ground or sea transport row: dates, times, company logo, services, cities and
         * a route button.
         */
        public void bindCursor(Cursor cursor, DateFormat dayFormat, DateFormat timeFormat) {
            Tracer trace = new Tracer();
            Context context = itemView.getContext();

            departureText.setVisibility(View.VISIBLE);

            idm = Database.getInt(cursor, "ZDS_ZIDM");

            servicesLayout.setVisibility(View.GONE);

            TransportItem transportItem = visitsCache.get(idm);
            if (transportItem == null) {
                try {
                    String visits = Database.getString(cursor, "ZDEST_ZVISITS");
                    if (!StringUtils.isBlank(visits)) {
                        transportItem = new TransportItem(idm, new org.json.JSONObject(visits), dateTimeFormat, context);
                        visitsCache.put(idm, transportItem);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e, false);
                }
            }

            boolean hasDepartureTime = Database.getInt(cursor, "ZDES_DEPARTURE_HAS_TIME") == 1;
            long startMillis = DateUtils.shiftByOffset(Database.getLong(cursor, "zdestinations_zstartdate"), true);
            long endMillis = DateUtils.shiftByOffset(Database.getLong(cursor, "ZDESTINATIONS_zenddate"), true);

            // includeTime is false, so the range shows dates only even though shortTimeFormat is
            // passed.
            if (startMillis > 0 && endMillis > 0 && startMillis != endMillis)
                setDateRange(startMillis, endMillis, dateFormat, false, shortTimeFormat, dateText);
            else if (startMillis > 0)
                dateText.setText(formatDate(startMillis, dateFormat));


            startTimeText.setVisibility(View.GONE);
            endTimeText.setVisibility(View.GONE);
            jetLagCountText.setVisibility(View.GONE);
            durationText.setVisibility(View.GONE);
            durationTitleText.setVisibility(View.GONE);
            // Same time rules as FlightHolder: the start time needs a departure time, and the end
            // time, duration and day offset also need arrivalHasTime.
            if (hasDepartureTime) {
                if (transportItem != null && transportItem.arrivalHasTime) {
                    if (!StringUtils.isBlank(transportItem.duration)) {
                        durationText.setText(transportItem.duration);
                        durationTitleText.setVisibility(View.VISIBLE);
                        durationText.setVisibility(View.VISIBLE);
                    }

                    long startDate = DateUtils.startOfDayMillisInZone(startMillis, null),
                            endDate = DateUtils.startOfDayMillisInZone(endMillis, null);

                    int days = (int) DateUtils.daysBetweenRaw(startDate, endDate);
                    if (days != 0) {
                        jetLagCountText.setText(ViewUtils.getDayOffsetText(days, context));
                        jetLagCountText.setVisibility(View.VISIBLE);
                    }

                    endTimeText.setVisibility(View.VISIBLE);
                    endTimeText.setText(shortTimeFormat.format(endMillis));
                }
                startTimeText.setVisibility(View.VISIBLE);
                startTimeText.setText(shortTimeFormat.format(startMillis));
            }

            transportType = Database.getString(cursor, "ZDS_TRANSPORT_TYPE");
            if (transportItem != null && !StringUtils.isBlank(transportItem.companyLogoSmall)) {
                String iconType = "picture_company_logo_img_".concat(String.valueOf(FileUtils.getFileName(transportItem.companyLogoSmall).toLowerCase()));
                ImageLoader.loadCachedImage(iconType, transportItem.companyLogoSmall, logoView, FileStorage.getInstance(context).getPhotoCacheDir());
            } else
                showNoLogo();

            if (transportItem != null)
                OtherServiceViewHolder.ServiceViews.populate(transportItem, servicesLayout, dayFormat, timeFormat);

            String departureCity = Database.getString(cursor, "ZDES_DEPARTURE_CITY");
            // A blank city becomes INVISIBLE rather than GONE, so the route layout keeps its
            // shape.
            if (!StringUtils.isBlank(departureCity)) {
                departureText.setText(departureCity);
                departureText.setVisibility(View.VISIBLE);
            } else
                departureText.setVisibility(View.INVISIBLE);

            String arrivalCity = Database.getString(cursor, "ZDES_ARRIVAL_CITY");
            if (!StringUtils.isBlank(arrivalCity)) {
                arrivalText.setText(arrivalCity);
                arrivalText.setVisibility(View.VISIBLE);
            } else
                arrivalText.setVisibility(View.INVISIBLE);

            long leftTime = Database.getLong(cursor, "ZDEST_zstartdate_tzr");
            leftTime = (leftTime < 1) ? startMillis : leftTime;

            double leftHours = EventIntentService.secondsUntil(leftTime) / 60.0 / 60.0;

            // The route button shows within 24 hours before departure. Unlike flights, there is no
            // location check.
            if (leftHours > 0 && leftHours <= 24)
                mapRouteButton.setVisibility(View.VISIBLE);
            else
                mapRouteButton.setVisibility(View.GONE);
        }

        @Override
        public void onClick(View view) {
            ViewUtils.debounceClick(view);
            listener.onItemClick(idm);
        }
    }


    /**
     * Transfer
     */
    final class TransferHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView departureText, arrivalText, dateText, departureCityText, arrivalCityText;

        private int idm;
        private String transportType;


        private TransferHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);

            departureText = (TextView) itemView.findViewById(R.id.departureTV);
            arrivalText = (TextView) itemView.findViewById(R.id.arrivalTV);
            departureCityText = (TextView) itemView.findViewById(R.id.departureCityTV);
            arrivalCityText = (TextView) itemView.findViewById(R.id.arrivalCityTV);

            dateText = (TextView) itemView.findViewById(R.id.dateTV);
        }


        /**
         * Binds one transfer. Dates and cities come from columns, and the endpoint names come from
         * the cached TransportItem.
         */
        public void bindCursor(Cursor cursor, DateFormat dateFormat) {
            Tracer trace = new Tracer();
            Context context = itemView.getContext();

            departureText.setVisibility(View.VISIBLE);

            idm = Database.getInt(cursor, "ZDS_ZIDM");

            long startMillis = DateUtils.shiftByOffset(Database.getLong(cursor, "zdestinations_zstartdate"), true);
            long endMillis = DateUtils.shiftByOffset(Database.getLong(cursor, "ZDESTINATIONS_zenddate"), true);

            // Same date rule as TransportHolder: dates only, with times left out.
            if (startMillis > 0 && endMillis > 0 && startMillis != endMillis)
                setDateRange(startMillis, endMillis, dateFormat, false, shortTimeFormat, dateText);
            else if (startMillis > 0)
                dateText.setText(formatDate(startMillis, dateFormat));

            ViewUtils.setTextOrHide(departureCityText, Database.getString(cursor, "ZDES_DEPARTURE_CITY"));

            ViewUtils.setTextOrHide(arrivalCityText, Database.getString(cursor, "ZDES_ARRIVAL_CITY"));

            transportType = Database.getString(cursor, "ZDS_TRANSPORT_TYPE");

            TransportItem transportItem = visitsCache.get(idm);
            if (transportItem == null) {
                try {
                    String visits = Database.getString(cursor, "ZDEST_ZVISITS");
                    if (!StringUtils.isBlank(visits)) {
                        transportItem = new TransportItem(idm, new org.json.JSONObject(visits), dateTimeFormat, context);
                        visitsCache.put(idm, transportItem);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e, false);
                }
            }

            if (transportItem != null) {
                // The endpoint name prefers the airport. Otherwise the address is lower-cased and
                // each word capitalized, so "OLD HARBOUR ROAD" becomes "Old Harbour Road". A blank
                // result hides the label but keeps its space.
                String departureAirport = StringUtils.firstNonBlank(transportItem.departureAirport, WordUtils.capitalize(StringUtils.nullToEmpty(transportItem.departureAddress).toLowerCase()));
                if (!StringUtils.isBlank(departureAirport)) {
                    departureText.setText(departureAirport);
                    departureText.setVisibility(View.VISIBLE);
                } else
                    departureText.setVisibility(View.INVISIBLE);

                String arrivalAirport = StringUtils.firstNonBlank(transportItem.arrivalAirport, WordUtils.capitalize(StringUtils.nullToEmpty(transportItem.arrivalAddress).toLowerCase()));
                if (!StringUtils.isBlank(WordUtils.capitalize(arrivalAirport))) {
                    arrivalText.setText(arrivalAirport);
                    arrivalText.setVisibility(View.VISIBLE);
                } else
                    arrivalText.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onClick(View view) {
            ViewUtils.debounceClick(view);
            listener.onItemClick(idm);
        }
    }

    /* Listeners */

    interface OnPlanChangedListener extends BaseVoyageHolder.Listener {
        /**
         * before is true for the documents row above the itinerary and false for the one below it.
         */
        void onPlanChanged(boolean before);
    }

    interface OnTripClickListener extends BaseVoyageHolder.Listener {
        /**
         * Receives the bound holder, so the handler can read its public row fields.
         */
        void onTripClick(View view, TripHolder holder);
    }

    public interface OnItemActionListener extends BaseVoyageHolder.Listener {
        void onItemSelected(int idm);

        /**
         * AccommodationHolder passes the row _id as index, and either "ghost_city" or the first
         * guide SKU as demoUrl.
         */
        void onAccommodationAction(int userPoi, int poiId, int idm, int voyageIdm, int day, boolean isMainTrip, int index, String demoUrl, String travelType);
    }

    public interface OnDataListener {
        void onDataLoaded(int idm, ArrayList<TripAction> actions);

        void onAction(TripAction action);
    }

    public interface OnSwitchListener {
        /**
         * Receives the toggleOfflineMode result, which is false when the toggle threw.
         */
        void onSwitchChanged(boolean checked);
    }

    /**
     * Combines every callback the holders need, so the one object given to the adapter serves
     * every row, including the narrower types handed to holder constructors.
     */
    public interface VoyageListener extends BaseVoyageHolder.Listener, SatisfactionSurveyHolder.SurveyListener,
            OnDataListener, OnItemActionListener, OnSwitchListener, OnPlanChangedListener, OnTripClickListener {
        /**
         * url is the airline URL from ZAIRLINECOMPANY_ZURL, and idm is the flight row's id.
         */
        void onCheckIn(int idm, String url);

        /**
         * Receives the flight's departure location and departure airport name.
         */
        void onMapRoute(Location loc, String name);

        /**
         * FlightHolder passes the booking reference as name and the ancillary id as id.
         */
        void onBookAirport(String name, int id);

        void onItemClick(int idm);

        /**
         * Receives the excursion ancillary id and the cruise's shore-trip id, which may be "".
         */
        void onExcursionClick(int id, String shoreTrip);

        void onMapClick(int idm);

        /**
         * Receives the ZDS_CRUISEID value stored by MacroMapHolder.
         */
        void onMacroMapClick(int position);
    }
}
