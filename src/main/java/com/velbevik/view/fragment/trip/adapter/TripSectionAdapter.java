/*
 * Abstract base for cursor-backed trip lists grouped by period: each row's header id is its
 * ZVISIT_ZPERIODTYPE value, so consecutive rows of one period share a sticky header. That header
 * shows the upper-cased place name only for rows that hold a poi and are not day-period rows.
 * getStartingPointId scans the shared cursor and brackets the scan with savePosition and
 * restorePosition so callers keep their cursor position.
 */
package com.velbevik.view.fragment.trip.adapter;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.database.Database;
import com.velbevik.model.PeriodType;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.adapter.decorator.StickyAdapter;
import com.velbevik.view.component.list.StickyListAdapter;
import com.runawaytrips.guides.alicante.R;

public abstract class TripSectionAdapter extends StickyListAdapter implements StickyAdapter {

    final class HeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.separatorLL);
        }
    }

    /**
     * Cursor position captured by savePosition; restorePosition moves back only when it lies
     * within 0 to getItemCount()-1, so a position of -1 (before the first row) is not restored.
     */
    private int savedPosition;

    public TripSectionAdapter(Cursor cursor) {
        super(cursor);
    }

    @Override
    public final int getHeaderCount() {
        return 1;
    }

    @Override
    public final int getHeaderOffset(int i) {
        return i;
    }

    @Override
    public final int getHeaderPosition(int i) {
        return i;
    }

    @Override
    public final long getHeaderId(int i) {
        Cursor cursor = (Cursor) getItem(i);
        // A missing row yields header id -1, which groups such rows together.
        return cursor == null ? -1 : Database.getInt(cursor, "ZVISIT_ZPERIODTYPE");
    }

    @Override
    public final RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup viewGroup) {
        return new HeaderViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.trip_list_fragment_header_row, viewGroup, false));
    }

    @Override
    public final void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        HeaderViewHolder headerViewHolder = (HeaderViewHolder) viewHolder;
        Cursor cursor = (Cursor) getItem(i);
        // The title is reset first because header holders are recycled and may still show a title
        // from another period.
        headerViewHolder.titleView.setVisibility(View.GONE);
        // The title stays hidden unless HAS_POI_ITEM is non-zero, the period is not PeriodType.DAY
        // and the name is non-blank; a name 'Old Town' shows as 'OLD TOWN'.
        if (Database.getInt(cursor, "HAS_POI_ITEM") != 0 && Database.getInt(cursor, "ZVISIT_ZPERIODTYPE") != PeriodType.DAY.idMtrip) {
            String string = Database.getString(cursor, "ZA_ZNAME");
            if (!StringUtils.isBlank(string)) {
                headerViewHolder.titleView.setVisibility(View.VISIBLE);
                headerViewHolder.titleView.setText(string.toUpperCase());
            }
        }
    }

    @Override
    public final boolean isHeader(int i) {
        return getItemViewType(i) == 0;
    }

    @Override
    public final boolean hasStickyHeaders() {
        return true;
    }

    @Override
    public final long getHeaderIdForItem(int i) {
        Cursor cursor = (Cursor) getItem(i);
        if (cursor == null) {
            return -1;
        }
        return Database.getInt(cursor, "ZVISIT_ZPERIODTYPE");
    }

    public final int getStartingPointId() {
        // Lists with fewer than two rows report no starting point (-1) without moving the cursor.
        if (this.cursor.getCount() < 2) {
            return -1;
        }
        int startingPointId = -1;
        savePosition();
        // The scan runs from the last row backwards, so the result is the _id of the last row with
        // ZPOI_IS_STARTING_POINT equal to 1; rows the cursor cannot move to are skipped.
        for (int position = getItemCount() - 1; position >= 0; position--) {
            if (this.cursor.moveToPosition(position)) {
                if (Database.getInt(this.cursor, "ZPOI_IS_STARTING_POINT") == 1) {
                    startingPointId = Database.getInt(this.cursor, "_id");
                    break;
                }
            } else {
                continue;
            }
        }
        restorePosition();
        return startingPointId;
    }

    public final void savePosition() {
        this.savedPosition = this.cursor.getPosition();
    }

    public final void restorePosition() {
        if (this.savedPosition >= 0 && this.savedPosition < getItemCount()) {
            this.cursor.moveToPosition(this.savedPosition);
        }
    }
}
