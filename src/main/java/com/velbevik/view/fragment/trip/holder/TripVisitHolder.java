/*
 * Extends the note row for a planned visit. On top of the title, description, pictures and guide
 * photo bound by TripNoteHolder, it shows a time or duration banner, a rate button, related
 * places, traveller and tag chips, and a block for booking optional visits. bind calls the parent
 * first, then re-reads the row's identifiers and sets its own views, most of them depending on the
 * callbacks' editing state. canEdit returns false, so the parent hides the picture list while
 * editing. The book button sends the bookingUrl that bind stored last.
 */
package com.velbevik.view.fragment.trip.holder;

import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;
import com.velbevik.database.Database;
import com.velbevik.model.PeriodType;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.component.list.LinearListView;
import com.velbevik.view.fragment.detail.DetailViewHelper;
import com.velbevik.view.fragment.trip.TripCallbacks;
import com.velbevik.view.fragment.trip.adapter.PoiRelatedAdapter;
import com.runawaytrips.guides.alicante.R;

import java.util.Arrays;

public final class TripVisitHolder extends TripNoteHolder {

    private final View rateItBtn;
    private final TextView iconActivity;
    private final TextView startTimeTV;
    private final TextView endTimeTV;
    private final LinearListView poiList;
    private final View bannerTimeLayout;
    private final View timeSeparator;
    private final TextView timeStartSeparatorTV;
    private final FlexboxLayout tagFlexbox;
    private final FlexboxLayout otherUserFlexbox;
    private final View optionalLayout;
    private final View bookOptionalBtn;

    /**
     * Set in bind only for optional visits outside editing; the book button reads it when clicked.
     */
    String bookingUrl;

    public TripVisitHolder(View itemView, int periodType, final TripCallbacks callback) {
        super(itemView, periodType, callback);

        rateItBtn = itemView.findViewById(R.id.rateItBtn);
        rateItBtn.setVisibility(View.GONE);
        // With a null callback, a tap does nothing.
        rateItBtn.setOnClickListener(v -> {
            if (callback != null) {
                callback.onReviewRequested(entryId);
            }
        });

        iconActivity = itemView.findViewById(R.id.iconActivity);
        startTimeTV = itemView.findViewById(R.id.startTimeTV);
        endTimeTV = itemView.findViewById(R.id.endTimeTV);
        poiList = itemView.findViewById(R.id.poiLV);
        bannerTimeLayout = itemView.findViewById(R.id.bannerTimeLL);
        timeSeparator = itemView.findViewById(R.id.timeSeparatorTV);
        timeStartSeparatorTV = itemView.findViewById(R.id.timeStartSeparatorTV);
        tagFlexbox = itemView.findViewById(R.id.tagFL);
        otherUserFlexbox = itemView.findViewById(R.id.otherUserFL);
        // This replaces the listener set by the parent constructor, since a view keeps a single
        // OnClickListener. The behaviour is the same: with period type 10 from the constructor,
        // taps are ignored.
        itemView.findViewById(R.id.contentLayoutLL).setOnClickListener(v -> {
            if (periodType != 10) {
                callback.onPoiChosen(entryId, this.periodType, dayNumber, subjectId, position,
                        orderInView, false);
            }
        });
        optionalLayout = itemView.findViewById(R.id.is_optional_ll);
        bookOptionalBtn = itemView.findViewById(R.id.book_optional_btn);
        bookOptionalBtn.setOnClickListener(view -> {
            if (callback != null) {
                callback.onLinkClicked(bookingUrl);
            }
        });
    }

    @Override
    protected boolean canEdit() {
        // This makes TripNoteHolder show the picture list only when not editing.
        return false;
    }

    @Override
    public void bind(Cursor item, TripCallbacks callback) {
        super.bind(item, callback);

        // The activity icon is hidden on each bind and shown again only in the timed-banner branch
        // when a symbol exists.
        if (iconActivity != null) {
            iconActivity.setVisibility(View.GONE);
        }
        position = Database.getInt(item, "ZVIS_ZPOSITION");
        entryId = Database.getInt(item, "_id");
        subjectId = Database.getInt(item, "ZSUBJECT_ZIDMTRIP");
        dayNumber = Database.getInt(item, "ZVISIT_ZDAYNUMBER");
        periodType = Database.getInt(item, "ZVISIT_ZPERIODTYPE");

        boolean isReviewable = Database.getInt(item, "ZA_REVIEWABLE") == 1;
        // This is only the starting state; the branches below can still hide the button.
        rateItBtn.setVisibility(!callback.isEditing() && isReviewable
                ? View.VISIBLE : View.GONE);

        String startTime = Database.getString(item, "ZVISIT_ZSTART_TIME");
        String endTime = Database.getString(item, "ZVISIT_ZEND_TIME");
        String duration = Database.getString(item, "ZVISIT_ZVISIT_DURATION");
        String symbol = Database.getString(item, "ZCATEGORY_ZSYMBOL");
        boolean haveSymbol = !StringUtils.isEmpty(symbol);
        boolean haveEndTime = !StringUtils.isEmpty(endTime);
        boolean haveStartTime = !StringUtils.isEmpty(startTime);
        boolean haveDuration = !StringUtils.isEmpty(duration);

        // The banner and rate button are hidden both when the row has no symbol, times, duration
        // or review flag, and for the cursor's first row with period type DAY.
        if (haveSymbol || haveStartTime || haveEndTime || haveDuration || isReviewable) {
            if (item.getPosition() == 0 && Database.getInt(item, "ZVISIT_ZPERIODTYPE")
                    == PeriodType.DAY.idMtrip) {
                bannerTimeLayout.setVisibility(View.GONE);
                rateItBtn.setVisibility(View.GONE);
            } else {
                // A duration alone reuses the start slot: the duration icon followed by the
                // duration, with no separator and no end time.
                if (haveDuration && !haveStartTime && !haveEndTime) {
                    bannerTimeLayout.setVisibility(View.VISIBLE);
                    timeStartSeparatorTV.setVisibility(View.VISIBLE);
                    timeStartSeparatorTV.setText(R.string.durationIcon);
                    startTimeTV.setVisibility(View.VISIBLE);
                    startTimeTV.setText(duration);
                    timeSeparator.setVisibility(View.GONE);
                    endTimeTV.setVisibility(View.GONE);
                } else {
                    // Otherwise the time icon leads and start and end are shown independently.
                    // Start "09:00" with no end shows only "09:00", while an end with no start
                    // shows the separator and end alone. A row with only a symbol or the review
                    // flag also lands here and shows the banner with both times hidden.
                    bannerTimeLayout.setVisibility(View.VISIBLE);
                    timeStartSeparatorTV.setText(R.string.timeIcon);
                    if (haveStartTime) {
                        bannerTimeLayout.setVisibility(View.VISIBLE);
                        timeStartSeparatorTV.setVisibility(View.VISIBLE);
                        startTimeTV.setVisibility(View.VISIBLE);
                        startTimeTV.setText(startTime);
                    } else {
                        timeStartSeparatorTV.setVisibility(View.GONE);
                        startTimeTV.setVisibility(View.GONE);
                    }

                    if (haveEndTime) {
                        bannerTimeLayout.setVisibility(View.VISIBLE);
                        endTimeTV.setText(endTime);
                        timeSeparator.setVisibility(View.VISIBLE);
                        endTimeTV.setVisibility(View.VISIBLE);
                    } else {
                        timeSeparator.setVisibility(View.GONE);
                        endTimeTV.setVisibility(View.GONE);
                    }

                    if (iconActivity != null && !StringUtils.isEmpty(symbol)) {
                        iconActivity.setVisibility(View.VISIBLE);
                        iconActivity.setText(symbol);
                    }
                }
            }
        } else {
            bannerTimeLayout.setVisibility(View.GONE);
            rateItBtn.setVisibility(View.GONE);
        }
        // Related places are cleared on each bind. They are shown only outside editing, for rows
        // with a positive share id and a non-empty "||"-separated list.
        poiList.setAdapter(null);
        poiList.setVisibility(View.GONE);
        if (!callback.isEditing() && Database.getInt(item, "ZA_ZIDSHARE") > 0) {
            String relatedPOIs = Database.getString(item, "ZPOI_RELATED_CURSOR");
            if (!StringUtils.isEmpty(relatedPOIs)) {
                String[] relatedPOIEntries = relatedPOIs.split("\\|\\|");
                if (relatedPOIEntries.length > 0) {
                    poiList.setVisibility(View.VISIBLE);
                    PoiRelatedAdapter pictureAdapter
                            = new PoiRelatedAdapter(Arrays.asList(relatedPOIEntries), callback,
                            itemView.getContext());
                    poiList.setAdapter(pictureAdapter);
                }
            }
        }

        String otherTag = Database.getString(item, "ZVISIT_ZDATA");

        // Traveller rows from the visit data and the tag chips below are rebuilt on every bind,
        // passing the editing flag to DetailViewHelper.
        DetailViewHelper.addTravellerMainRowsFor(otherUserFlexbox, otherTag,
                callback.isEditing());

        // Fill in Tags
        String tags = Database.getString(item, "ZVISIT_ZTAGS");
        DetailViewHelper.fillTags(tagFlexbox, tags, callback.isEditing());

        // The optional block appears only outside editing, for visits flagged optional with 1, and
        // the book button is hidden when the URL is empty.
        if (!callback.isEditing()) {
            if (Database.getInt(item, "ZVISIT_ZISOPTIONEL") != 1) {
                optionalLayout.setVisibility(View.GONE);
            } else {
                optionalLayout.setVisibility(View.VISIBLE);
                bookingUrl = Database.getString(item, "ZVISIT_ZBOOKING_URL");
                bookOptionalBtn.setVisibility(StringUtils.isEmpty(bookingUrl) ? View.GONE : View.VISIBLE);
            }
        } else {
            optionalLayout.setVisibility(View.GONE);
        }
    }

}
