package com.velbevik.view.travel.voyage.item;

import android.view.View;

import com.velbevik.view.travel.voyage.holder.BaseVoyageHolder;

/**
 * A destination row of the voyage and the keys its taps open: the destination (tripId), its
 * voyage (visitDay), day (periodIndex) and travel type (periodName), its guide sku (voyageKey) or
 * guide skus (ids), and its guide and map lists.
 */
public abstract class VoyageItem extends BaseVoyageHolder<BaseVoyageHolder.Listener> {

    public int tripId;
    public int visitDay;
    public int periodIndex;
    public int periodType;
    public String periodName;
    public String voyageKey;
    public String[] ids;
    public boolean hasIds;
    /**
     * The row belongs to the voyage's main trip, whose days have their own itinerary.
     */
    public boolean extra;
    public String guideKey;
    public String mapKey;
    /**
     * The destination named in the row's booking offer.
     */
    public String accommodationKey;
    public long startDateMillis;
    public long endDateMillis;

    protected VoyageItem(View itemView, BaseVoyageHolder.Listener listener) {
        super(itemView, listener);
    }

    /**
     * The guide data of the row is not on the device yet.
     */
    public final boolean isLocked() {
        return downloadStatus != 10;
    }
}
