/*
 * Binds a visit cursor to a sticky-header list. Separator rows (ZPOI_IS_SEPARATOR_VIEW = 1) become
 * period headers of view type 0, and all other rows become draggable visit rows of type 1. Headers
 * and groups are keyed by ZVISIT_ZPERIODTYPE. When a drag ends on another row, onItemMoved writes
 * the new order and period through TripVisit, swaps in a fresh cursor from
 * VisitCallbacks.queryVisits and refreshes the whole list. onItemCleared restores the row
 * background and touches the main trips.
 */
package com.velbevik.view.fragment.trip.visitswitch.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.database.Database;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.Trip;
import com.velbevik.guide.TripValidator;
import com.velbevik.guide.TripVisit;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.Tracer;
import com.velbevik.view.adapter.decorator.StickyAdapter;
import com.velbevik.view.component.list.StickyListAdapter;
import com.velbevik.view.fragment.trip.visitswitch.VisitAdapterContract;
import com.velbevik.view.fragment.trip.visitswitch.VisitCallbacks;
import com.velbevik.view.fragment.trip.visitswitch.holder.HeaderViewHolder;
import com.velbevik.view.fragment.trip.visitswitch.holder.VisitRowViewHolder;
import com.velbevik.view.fragment.trip.visitswitch.holder.VisitViewHolder;
import com.runawaytrips.guides.alicante.R;

public final class VisitSwitchAdapter extends StickyListAdapter
        implements StickyAdapter, VisitAdapterContract.VisitAdapterListener {

    private final VisitCallbacks visitCallbacks;

    public VisitSwitchAdapter(Cursor cursor, VisitCallbacks visitCallbacks) {
        super(cursor);
        this.visitCallbacks = visitCallbacks;
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        return new HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.trip_activity_header_switch_row, parent, false));
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int rawPosition) {
        ((HeaderViewHolder) holder).bindCursor((Cursor) getItem(rawPosition));
    }

    @Override
    public int getHeaderOffset(int position) {
        // Each position is its own section, so sections and positions map one to one in both
        // directions.
        return position;
    }

    @Override
    public int getHeaderPosition(int sectionIndex) {
        return sectionIndex;
    }

    @Override
    public boolean isHeader(int position) {
        return getItemViewType(position) == 0;
    }

    @Override
    public boolean hasStickyHeaders() {
        return true;
    }

    @Override
    public int getHeaderCount() {
        return 1;
    }

    @Override
    public long getHeaderId(int position) {
        // Rows of the same period share one id for both the header and the group; -1 means there
        // is no row at that position.
        Cursor cursor = (Cursor) getItem(position);
        if (cursor == null) {
            return -1;
        }
        return Database.getInt(cursor, "ZVISIT_ZPERIODTYPE");
    }

    @Override
    public long getHeaderIdForItem(int position) {
        Cursor cursor = (Cursor) getItem(position);
        if (cursor == null) {
            return -1;
        }
        return Database.getInt(cursor, "ZVISIT_ZPERIODTYPE");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RecyclerView.ViewHolder holder;

        // Other view types get no holder; getItemViewType only returns 0 or 1.
        if (viewType == 1) {
            holder = new VisitRowViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.trip_switch_visit_list_fragment_row, parent, false), visitCallbacks);
        } else if (viewType == 0) {
            holder = onCreateHeaderViewHolder(parent);
        } else {
            holder = null;
        }

        return holder;
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor, int position) {
        // A closed cursor leaves the holder unbound. Any error while binding is logged instead of
        // thrown, so one bad row does not stop the list.
        try {
            if (cursor.isClosed()) {
                return;
            }
            int viewType = getItemViewType(position);
            if (1 == viewType) {
                ((VisitRowViewHolder) holder).bindCursor(cursor);
            } else if (0 == viewType) {
                onBindHeaderViewHolder(holder, position);
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Falls back to a visit row (1) when the cursor is missing or not positioned, and to a
        // header (0) when reading it throws.
        try {
            final Cursor cursor = (Cursor) getItem(position);
            if (cursor != null && cursor.getPosition() != -1) {
                return Database.getInt(cursor, "ZPOI_IS_SEPARATOR_VIEW") == 1 ? 0 : 1;
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
            return 0;
        }
        return 1;
    }

    @Override
    public void onItemMoved(RecyclerView.ViewHolder vhFrom, RecyclerView.ViewHolder vhTo, Context context) {
        // Headers also extend VisitViewHolder, so a drop on a header still reads that header's
        // period and visit fields.
        final VisitViewHolder visitFrom = (VisitViewHolder) vhFrom;
        final VisitViewHolder visitTo = (VisitViewHolder) vhTo;

        final int fromPosition = vhFrom.getAdapterPosition();
        final int toPosition = vhTo.getAdapterPosition();

        getClass().getName();
        new Tracer();

        final Trip trip = visitCallbacks.getTrip();
        final int currentDay = trip.currentDay;

        final int fromCreatorId = visitFrom.periodType;
        final int toCreatorId = visitTo.periodType;
        final int fromOrder = visitFrom.orderInPeriod;
        final int toOrder = visitTo.orderInPeriod;

        final DatabaseHelper db = DatabaseHelper.getInstance(context);

        final int fromVisitId = visitFrom.visitId;
        final int toVisitId = visitTo.visitId;

        // Header rows carry a visitId below -1. If either id is -1, or the dragged row is a
        // header, the database is left alone and only the refresh at the end runs.
        if (fromVisitId >= 0 && toVisitId >= 0) {
            // Both rows are visits: swap their places
            int newToOrder = toOrder;

            // Equal orders would leave the two visits tied, so the dragged one goes one slot
            // later. For example, with both at order 2, the dragged visit gets 3 and the target
            // gets 2.
            if (fromOrder == toOrder) {
                newToOrder = toOrder + 1;
            }
            // Each visit takes the other's period as well as its order, so a swap between two
            // periods moves both visits across.
            TripVisit.updateVisitOrder(fromVisitId, newToOrder, currentDay, toCreatorId, trip.pk, db);
            TripVisit.updateVisitOrder(toVisitId, fromOrder, currentDay, fromCreatorId, trip.pk, db);
            changeCursor(visitCallbacks.queryVisits());
        } else if (fromVisitId >= 0 && toVisitId < -1) {
            // A visit was dropped on a period header
            int targetCreatorId = fromCreatorId == toCreatorId && fromOrder != toOrder ? TripValidator.getPreviousPeriodType(fromCreatorId, db) : toCreatorId;
            // The target is the header's period. When the header has the visit's own period and
            // the orders differ, the previous period from TripValidator is used instead. Nothing
            // is written if hasVisitAt reports the visit already in that period on this day.
            if (!TripVisit.hasVisitAt(db, fromVisitId, currentDay, targetCreatorId, trip.pk)) {
                // A drop above the start position appends the visit to the period: a highest order
                // of 4 gives 5. A drop below renumbers the period and places the visit at order 1.
                if (toPosition < fromPosition) {
                    int maxInPeriod = TripVisit.getMaxOrderInPeriod(currentDay, targetCreatorId, trip.pk, db);
                    TripVisit.updateVisitOrderAndType(fromVisitId, maxInPeriod + 1, currentDay, targetCreatorId, fromCreatorId, trip.pk, db);
                } else {
                    TripVisit.reorderVisitsByDay(db, currentDay, targetCreatorId, trip.pk);
                    TripVisit.updateVisitOrderAndType(fromVisitId, 1, currentDay, targetCreatorId, fromCreatorId, trip.pk, db);
                }
            }
            changeCursor(visitCallbacks.queryVisits());
        }
        // Runs after every drop, including drops where neither branch wrote anything.
        notifyDataSetChanged();
    }

    @Override
    public void highlightItem(RecyclerView.ViewHolder holder) {
        // Gives the row under drag the disabledColor background until onItemCleared restores it.
        final VisitRowViewHolder rowHolder = (VisitRowViewHolder) holder;
        rowHolder.contentLayout.setBackgroundColor(rowHolder.disabledColor);
    }

    @Override
    public void onItemCleared(RecyclerView.ViewHolder holder) {
        ((VisitRowViewHolder) holder).contentLayout.setBackgroundResource(R.drawable.guide_html_bkg_row_items_with_selection);
        // Once the drag ends, Trip.touchMainTrips runs on the shared DatabaseHelper instance.
        final Context context = holder.itemView.getContext();
        final DatabaseHelper db = DatabaseHelper.getInstance(context);
        Trip.touchMainTrips(db);
    }
}
