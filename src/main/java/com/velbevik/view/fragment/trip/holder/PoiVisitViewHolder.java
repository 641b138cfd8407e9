/*
 * Binds one poi-visit row of a trip list from a cursor row and forwards its clicks. The
 * constructor looks up the views and attaches item, book and delete listeners that receive the
 * TripCallbacks; bind copies ids and flags from the cursor into the holder's fields and fills the
 * views; choosePoi hands those fields to TripCallbacks.onPoiChosen. bind must run before a click,
 * since the click path reads only what bind stored. The callbacks also feed bind with the edit
 * mode and with a reference location per view order, used to show a walking distance.
 */
package com.velbevik.view.fragment.trip.holder;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.flexbox.FlexboxLayout;
import com.velbevik.database.Database;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.DateFormatUtils;
import com.velbevik.tools.FontUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ViewUtils;
import com.velbevik.util.CoordinateUtils;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.PositionImageView;
import com.velbevik.view.fragment.trip.TripCallbacks;
import com.velbevik.view.fragment.trip.TripViewHelper;
import com.velbevik.view.web.HtmlUtils;
import com.runawaytrips.guides.alicante.R;

import org.mapsforge.a.a.a_2;

public final class PoiVisitViewHolder extends BaseTripHolder {
    private final View contentLayout;
    private final TextView iconSubjectView;
    private final TextView poiTimeView;
    private final TextView titleView;
    private final TextView categoryView;
    private final TextView startTimeView;
    private final PositionImageView photoView;
    private final View shadowView;
    private final View walkIcon;
    private final TextView commentView;
    private final View startTimeLayout;
    private final FlexboxLayout tagLayout;
    private final View optionalLayout;
    private final View bookOptionalButton;
    private final View deleteButton;
    /**
     * Light gray as a hex string, used to color the reservation and room-type labels inside the
     * HTML comment.
     */
    private final String grayHex;
    private final int itemWidth;
    /**
     * Read once from AppSettings.municipalityFirst; it decides which location name setCategoryText
     * prefers.
     */
    private final boolean compactMode;
    /**
     * Set only when an optional visit is bound outside edit mode; other binds leave the previous
     * value in place.
     */
    String bookingUrl;
    int visitId;
    /**
     * True when the row's coordinates pass CoordinateUtils.isValidCoordinate; the distance display
     * depends on it.
     */
    boolean hasLocation;
    boolean isStartingPoint;
    /**
     * The row's ZVISIT_ORDER_IN_VIEW value, used as the key for getDayLocation and reported by
     * choosePoi.
     */
    int viewOrder;

    public PoiVisitViewHolder(View itemView, TripCallbacks fragment) {
        super(itemView);
        contentLayout = itemView.findViewById(R.id.contentLayoutLL);
        iconSubjectView = itemView.findViewById(R.id.iconSubjectTV);
        poiTimeView = itemView.findViewById(R.id.poiTimeTV);
        titleView = itemView.findViewById(R.id.poiTitleTV);
        categoryView = itemView.findViewById(R.id.poiCategoryTV);
        startTimeView = itemView.findViewById(R.id.startTimeTV);
        photoView = itemView.findViewById(R.id.photoIV);
        shadowView = itemView.findViewById(R.id.shadowPhotoView);
        Context context = itemView.getContext();
        walkIcon = itemView.findViewById(R.id.walkIV);
        commentView = itemView.findViewById(R.id.commentTV);
        startTimeLayout = itemView.findViewById(R.id.startTimeLL);
        itemView.setOnClickListener(new ItemClickListener(this, fragment));
        // The comment starts cleared and hidden until bind fills it for rows that are not starting
        // points.
        commentView.setText(null);
        commentView.setVisibility(View.GONE);
        tagLayout = itemView.findViewById(R.id.tagFL);
        optionalLayout = itemView.findViewById(R.id.is_optional_ll);
        bookOptionalButton = itemView.findViewById(R.id.book_optional_btn);
        bookOptionalButton.setOnClickListener(new BookClickListener(this, fragment));
        deleteButton = itemView.findViewById(R.id.deleteVisitBtn);
        deleteButton.setOnClickListener(new DeleteClickListener(this, fragment));
        grayHex = CursorUtils.toHexColor(ContextCompat.getColor(context, R.color.light_gray));
        itemWidth = AppPreferences.getAccountShareId(context);
        compactMode = AppSettings.getInstance(context).municipalityFirst;
    }

    /**
     * Builds the upper-cased category name followed by at most one location, joined with ' • '
     * when the category is non-blank. With compactMode the municipality is preferred and the city
     * area is the fallback; otherwise the city area comes first. For example, category 'museum'
     * with municipality 'Northside' and compactMode true gives 'MUSEUM • Northside'; only the
     * category is upper-cased.
     */
    public static void setCategoryText(TextView textView, boolean compactMode, Cursor query) {
        String categoryName = Database.getString(query, "ZCATEGORY_ZNAME").toUpperCase();
        if (compactMode) {
            String municipalityString = Database.getString(query, "ZA_ZMUNICIPALITY");
            if (StringUtils.isBlank(municipalityString)) {
                String na_ZNAME = Database.getString(query, "ZCITYAREA_ZNAME");
                if (!StringUtils.isBlank(na_ZNAME)) {
                    if (!StringUtils.isBlank(categoryName)) {
                        categoryName += " • ";
                    }
                    categoryName += na_ZNAME;
                }
            } else {
                if (!StringUtils.isBlank(categoryName)) {
                    categoryName += " • ";
                }
                categoryName += municipalityString;
            }
        } else {
            String na_ZNAME2 = Database.getString(query, "ZCITYAREA_ZNAME");
            if (StringUtils.isBlank(na_ZNAME2)) {
                String municipalityString = Database.getString(query, "ZA_ZMUNICIPALITY");
                if (!StringUtils.isBlank(municipalityString)) {
                    if (!StringUtils.isBlank(categoryName)) {
                        categoryName += " • ";
                    }
                    categoryName += municipalityString;
                }
            } else {
                if (!StringUtils.isBlank(categoryName)) {
                    categoryName += " • ";
                }
                categoryName += na_ZNAME2;
            }
        }
        ViewUtils.setText(textView, categoryName);
    }

    /**
     * Reads the cursor-derived state first, then fills the views; most views get their visibility
     * set on every bind because the holder is recycled between rows.
     */
    public final void bind(Cursor cursor, TripCallbacks callbacks) {
        visitId = Database.getInt(cursor, "_id");
        // position, subjectId, dayNumber and periodType are inherited fields that choosePoi later
        // reports.
        position = Database.getInt(cursor, "ZVIS_ZPOSITION");
        subjectId = Database.getInt(cursor, "ZSUBJECT_ZIDMTRIP");
        hasLocation = CoordinateUtils.isValidCoordinate(Database.getDouble(cursor, "ZA_ZLATITUDE"), Database.getDouble(cursor, "ZA_ZLONGITUDE"));
        dayNumber = Database.getInt(cursor, "ZVISIT_ZDAYNUMBER");
        periodType = Database.getInt(cursor, "ZVISIT_ZPERIODTYPE");

        boolean isStartPoint;
        if (Database.getInt(cursor, "ZPOI_IS_STARTING_POINT") == 1) {
            isStartPoint = true;
        } else {
            isStartPoint = false;
        }
        isStartingPoint = isStartPoint;

        int order_in_view = Database.getInt(cursor, "ZVISIT_ORDER_IN_VIEW");
        String picture = Database.getString(cursor, "ZA_ZPICTURE");
        Context context = itemView.getContext();
        // Starting points show the fixed symbol "J" in the icon typeface; other rows show their
        // ZSYMBOL text in the text typeface.
        if (isStartPoint) {
            photoView.setSymbolAndTypeface("J", FontUtils.getIconTypeface(context));
        } else {
            photoView.setSymbolAndTypeface(Database.getString(cursor, "ZSYMBOL"), FontUtils.getTextTypeface(context));
        }
        ImageLoader.loadImage(photoView, picture, Database.getInt(cursor, "ZA_ZPICTURE_IDMTRIP"));
        // The optional banner appears only outside edit mode for visits with ZVISIT_ZISOPTIONEL
        // equal to 1, and the book button inside it only when a booking URL exists.
        if (!callbacks.isEditing() && Database.getInt(cursor, "ZVISIT_ZISOPTIONEL") == 1) {
            optionalLayout.setVisibility(View.VISIBLE);
            bookingUrl = Database.getString(cursor, "ZVISIT_ZBOOKING_URL");
            bookOptionalButton.setVisibility(!StringUtils.isBlank(bookingUrl) ? View.VISIBLE : View.GONE);
        } else {
            optionalLayout.setVisibility(View.GONE);
        }
        titleView.setText(Database.getString(cursor, "ZA_ZNAME"));
        setCategoryText(categoryView, compactMode, cursor);
        String startTime = Database.getString(cursor, "ZVISIT_ZSTART_TIME");
        if (StringUtils.isBlank(startTime)) {
            startTimeLayout.setVisibility(View.GONE);
        } else {
            startTimeLayout.setVisibility(View.VISIBLE);
            startTimeView.setText(startTime);
        }
        // Starting points get no comment or tags; the tag layout is emptied so a recycled holder
        // does not keep another row's tags.
        if (isStartPoint) {
            commentView.setText(null);
            commentView.setVisibility(View.GONE);
            if (tagLayout != null) {
                tagLayout.removeAllViews();
                tagLayout.setVisibility(View.GONE);
            }
        } else {
            // Builds HTML from a gray label plus the reservation code and a gray label plus the
            // room type, separated by <br>, followed by the free-text comments; for example, code
            // 'AB12' and no room type give the label, ' AB12', '<br>' and then the comments.
            String comments = "";
            String reservationNumber = Database.getString(cursor, "ZVISIT_ZRESERVATION_CODE");
            if (!StringUtils.isBlank(reservationNumber)) {
                comments += HtmlUtils.colorize(itemView.getContext().getString(R.string.Reservation___tow_points_), grayHex);
                comments += " " + reservationNumber;
            }
            String roomType = Database.getString(cursor, "ZVISIT_ZTYPE_OF_ROOM");
            if (!StringUtils.isBlank(roomType)) {
                if (!StringUtils.isBlank(comments)) {
                    comments += "<br>";
                }
                comments += HtmlUtils.colorize(itemView.getContext().getString(R.string.Room_type_tow_points_), grayHex);
                comments += " " + roomType;
            }
            if (!StringUtils.isBlank(comments)) {
                comments += "<br>";
            }
            comments += Database.getString(cursor, "ZVISIT_ZCOMMENTS");
            ViewUtils.setText(commentView, CursorUtils.fromHtml(comments, commentView.getResources()));
            FlexboxLayout flexLayout = tagLayout;
            String _tags = Database.getString(cursor, "ZVISIT_ZTAGS");
            callbacks.isEditing();
            TripViewHelper.setFlexTags(flexLayout, _tags);
        }
        viewOrder = order_in_view;
        poiTimeView.setVisibility(View.GONE);
        walkIcon.setVisibility(View.GONE);
        // The reference location comes from the callbacks, keyed by view order; a distance appears
        // only when both it and the row's coordinates are usable.
        a_2 geoPoint = callbacks.getDayLocation(order_in_view);
        if (geoPoint != null && hasLocation) {
            // A reference latitude or longitude of exactly 0.0 counts as no location.
            if (geoPoint.getLatitude() != 0.0 && geoPoint.getLongitude() != 0.0) {
                // The distance in meters is truncated to int before formatting; it is shown with a
                // leading ' ~', and the walking icon appears only alongside it.
                int distance = (int) MapUtils.distanceMeters(geoPoint.c(Database.getDouble(cursor, "ZA_ZLATITUDE"), Database.getDouble(cursor, "ZA_ZLONGITUDE")));
                String format = MapUtils.formatDistance(distance, true, context);
                if (!StringUtils.isBlank(format)) {
                    poiTimeView.setText(String.format(" ~%s", format));
                    poiTimeView.setVisibility(View.VISIBLE);
                    walkIcon.setVisibility(View.VISIBLE);
                }
            }
        }
        // isEditing() is passed as editDisabled, so the view_edit_disable_mode color is used while
        // editing.
        TripViewHelper.setBackgroundByMode(contentLayout, callbacks.isEditing());

        if (shadowView != null) {
            shadowView.setVisibility(View.GONE);
        }

        // The delete button is visible only in edit mode; the title stays enabled either way.
        if (callbacks.isEditing()) {
            titleView.setEnabled(true);
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            titleView.setEnabled(true);
            deleteButton.setVisibility(View.GONE);
        }
    }

    @Override
    public final String toString() {
        // Returns the bound title text when the title view exists.
        if (titleView != null) {
            return titleView.getText().toString();
        }
        return super.toString();
    }

    /**
     * Reports the values bind last stored, so it reflects the row as bound rather than the
     * cursor's current position.
     */
    static void choosePoi(PoiVisitViewHolder holder, TripCallbacks callbacks) {
        callbacks.onPoiChosen(holder.visitId, holder.periodType, holder.dayNumber, holder.subjectId, holder.position, holder.viewOrder, holder.isStartingPoint);
    }
}
