package com.velbevik.view.travel.voyage.holder;

import android.database.Cursor;
import android.view.View;

import com.velbevik.dao.model.voyage.TravelTypeChecker;
import com.velbevik.database.Database;
import com.velbevik.tools.StringUtils;
import com.velbevik.util.DateUtils;
import com.velbevik.view.travel.voyage.item.VoyageItem;

/**
 * Destination row of the voyage list: bindRow reads the row's keys and dates from the voyage
 * cursor before the subclass binds its views.
 */
public abstract class VoyageItemHolder extends VoyageItem {

    /**
     * The row's _id; rows without a positive one are not shown.
     */
    public int rowId;
    public String tripType;
    public String guideSku;
    /**
     * Trips the user built end on the last day of their own destinations rather than on the
     * destination's end date.
     */
    public boolean useRealEndDate;
    /**
     * Main-trip rows of agency voyages show the details of their day.
     */
    public boolean showDetails;

    protected VoyageItemHolder(View itemView, BaseVoyageHolder.Listener listener) {
        super(itemView, listener);
    }

    protected final void bindRow(Cursor cursor) {
        rowId = Database.getInt(cursor, "_id");
        tripType = Database.getString(cursor, "ZVOYAGE_ZTRAVELTYPE");
        guideSku = Database.getString(cursor, "ZGUIDE_SKU");
        boolean mainTrip = Database.getInt(cursor, "ZDS_ZMAINTRIP") > 0;
        useRealEndDate = TravelTypeChecker.isMyTrip(tripType);
        showDetails = mainTrip && !useRealEndDate;

        tripId = rowId;
        visitDay = Database.getInt(cursor, "ZVOYAGE_ZIDMTRIP");
        periodIndex = Database.getInt(cursor, "ZDS_ZDAY");
        periodType = Database.getInt(cursor, "ZDS_ZDAYDESTINATION");
        periodName = tripType;
        voyageKey = guideSku;
        String skuList = Database.getString(cursor, "ZDS_GUIDE_SKU_LIST");
        ids = StringUtils.isBlank(skuList) ? null : skuList.split("_#_");
        hasIds = ids != null && ids.length > 0;
        extra = mainTrip;
        guideKey = Database.getString(cursor, "ZDS_GUIDE_LIST");
        mapKey = Database.getString(cursor, "ZDS_GUIDE_MAP_LIST");
        accommodationKey = Database.getString(cursor, "ZDS_ZNAME");
        startDateMillis = DateUtils.shiftByOffset(Database.getLong(cursor, "zdestinations_zstartdate"), true);
        endDateMillis = DateUtils.shiftByOffset(useRealEndDate ? Database.getLong(cursor, "REAL_END_DATE")
                : Database.getLong(cursor, "ZDESTINATIONS_zenddate"), true);
    }

    /**
     * Expanded rows show their day in full.
     */
    public boolean isExpanded() {
        return showDetails;
    }
}
